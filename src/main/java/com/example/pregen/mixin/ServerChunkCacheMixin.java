/*
 * Puts InMemoryChunkGrid in front of the server chunk cache. getChunk asks the grid first, using
 * this level, the position and the requested status. A non-null answer cancels the lookup, and a
 * null answer lets vanilla continue. getChunkForLighting runs vanilla first, then hands its result
 * to the grid to keep or replace.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    /**
     * Passed to the grid with every lookup, so grid answers are chosen per level.
     */
    @Shadow @Final ServerLevel level;

    /**
     * Answers chunk lookups from {@link InMemoryChunkGrid} when it has a
     * chunk for the requested position and status.
     */
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)"
                    + "Lnet/minecraft/world/level/chunk/ChunkAccess;", at = @At("HEAD"),
            cancellable = true)
    private void pregen$serveGridChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load,
            CallbackInfoReturnable<ChunkAccess> cir) {
        // The load flag is not passed on; a grid hit is returned whatever its value.
        ChunkAccess chunk = InMemoryChunkGrid.chunkForWorker(this.level, chunkX, chunkZ, status);
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }

    /**
     * Lets {@link InMemoryChunkGrid} supply or replace the chunk handed to
     * the light engine.
     */
    @Inject(method = "getChunkForLighting", at = @At("RETURN"), cancellable = true)
    private void pregen$lightGridChunk(int chunkX, int chunkZ,
            CallbackInfoReturnable<LightChunk> cir) {
        LightChunk chunk = InMemoryChunkGrid.chunkForLighting(
                this.level, chunkX, chunkZ, cir.getReturnValue());
        // A null answer from the grid keeps vanilla's result, which may itself be null.
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }
}
