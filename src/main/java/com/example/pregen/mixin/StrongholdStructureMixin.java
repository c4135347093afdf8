/*
 * Holds the shared STRONGHOLD_LAYOUT lock for the span of StrongholdStructure.generatePieces. The
 * lock is acquired at HEAD and released at RETURN through WorldgenLocks. Because the lock is a
 * single shared constant, only one thread builds a stronghold layout at a time.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(StrongholdStructure.class)
public abstract class StrongholdStructureMixin {
    /**
     * Serializes stronghold layout generation across worker threads.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"))
    private static void pregen$lockLayout(StructurePiecesBuilder builder,
            Structure.GenerationContext ctx, CallbackInfo ci) {
        // The text describes what a waiting thread is blocked on, for WorldgenLocks to use while
        // it waits.
        WorldgenLocks.acquire(WorldgenLocks.STRONGHOLD_LAYOUT, "another stronghold layout");
    }

    /**
     * Pairs with the acquire at HEAD; the handlers are static, matching the static generatePieces.
     */
    @Inject(method = "generatePieces", at = @At("RETURN"))
    private static void pregen$unlockLayout(StructurePiecesBuilder builder,
            Structure.GenerationContext ctx, CallbackInfo ci) {
        WorldgenLocks.release(WorldgenLocks.STRONGHOLD_LAYOUT);
    }
}
