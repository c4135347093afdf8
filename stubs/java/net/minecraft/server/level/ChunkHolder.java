package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

/** Stand-in for Minecraft 1.21.1's {@code ChunkHolder}: a chunk the server holds, and its pending save. Plain. */
public final class ChunkHolder extends GenerationChunkHolder {
    /** Completes when the chunk's last queued save is written; nothing is queued yet. */
    private final CompletableFuture<?> saveSync = CompletableFuture.completedFuture(null);

    public CompletableFuture<?> getSaveSyncFuture() {
        return saveSync;
    }
}
