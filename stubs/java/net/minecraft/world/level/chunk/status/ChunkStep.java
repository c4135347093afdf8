package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Stand-in for Minecraft 1.21.1's {@code ChunkStep}: the step that brings a chunk to a status. Plain. */
public record ChunkStep(ChunkStatus targetStatus) {
    /** Runs the status's task on {@code chunk}, with its neighbours' holders in {@code cache}. */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
                                                ChunkAccess chunk) {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }
}
