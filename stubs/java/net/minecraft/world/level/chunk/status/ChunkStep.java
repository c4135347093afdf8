package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStep}: the step that brings a chunk to {@code targetStatus}. The mod's
 * mixin injects at the head of {@link #apply}. Plain; written from Ultra Fast Pregen's calls.
 */
public record ChunkStep(ChunkStatus targetStatus) {
    /**
     * Runs the target status's task on {@code chunk}, then moves a proto chunk that is before the target to it.
     * Synchronous on the calling thread, except the light steps, whose future completes on the light engine's
     * thread. Neighbours come from the level's chunk source, so {@code cache} is not read (it may be null).
     */
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
                                                ChunkAccess chunk) {
        return ChunkStatusTasks.run(targetStatus, context, chunk).thenApply(result -> {
            if (chunk instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(targetStatus)) {
                proto.setPersistedStatus(targetStatus);
            }
            return result;
        });
    }
}
