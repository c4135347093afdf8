/*
 * Adds a ReentrantLock to each TemplateStructurePiece and holds it for the span of postProcess,
 * acquired at HEAD and released at RETURN through WorldgenLocks. The lock belongs to the piece
 * instance, unlike the shared stronghold lock. Different pieces can therefore place in parallel,
 * and only calls on the same piece wait for each other.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TemplateStructurePiece.class)
public abstract class TemplateStructurePieceMixin {
    /**
     * Reentrant, so the holding thread can take it again without blocking; each acquire needs a
     * matching release.
     */
    @Unique private final ReentrantLock pregen$placeLock = new ReentrantLock();

    /**
     * Serializes {@code postProcess} calls on the same piece instance, so
     * chunks placing one shared piece don't run it concurrently.
     */
    @Inject(method = "postProcess", at = @At("HEAD"))
    private void pregen$lockPlacement(WorldGenLevel level, StructureManager manager,
            ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk,
            BlockPos pivot, CallbackInfo ci) {
        // The text describes the wait for WorldgenLocks when another thread already holds this
        // piece's lock.
        WorldgenLocks.acquire(this.pregen$placeLock, "another chunk placing the same structure piece");
    }

    /**
     * Pairs with the HEAD acquire and releases the lock of this same piece.
     */
    @Inject(method = "postProcess", at = @At("RETURN"))
    private void pregen$unlockPlacement(WorldGenLevel level, StructureManager manager,
            ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunk,
            BlockPos pivot, CallbackInfo ci) {
        WorldgenLocks.release(this.pregen$placeLock);
    }
}
