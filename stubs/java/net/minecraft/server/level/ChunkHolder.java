package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkHolder}: a chunk the server holds, and its pending save. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public final class ChunkHolder extends GenerationChunkHolder {
    /** Completes when the chunk's last queued save is written. */
    private volatile CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);

    /**
     * A holder of {@code chunk}: a fresh proto chunk ({@code reached} null: no step has run yet) or one read from
     * storage, whose generation has reached {@code reached}.
     */
    public ChunkHolder(ChunkPos pos, ChunkAccess chunk, ChunkStatus reached) {
        super(pos);
        this.latestChunk = chunk;
        if (reached != null) {
            completeStep(reached, chunk);
        }
    }

    public CompletableFuture<?> getSaveSyncFuture() {
        return saveSync;
    }

    /** Records a save of the chunk queued in the chunk storage; {@code write} completes once it is written. */
    void saved(CompletableFuture<?> write) {
        // This replaces the previous save future; the real holder combines each new save with
        // earlier ones.
        saveSync = write;
    }
}
