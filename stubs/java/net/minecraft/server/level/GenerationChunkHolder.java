package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Stand-in for Minecraft 1.21.1's {@code GenerationChunkHolder}: a chunk position's chunk while it loads, and the
 * highest status its generation has reached. Written on the server thread, readable from any thread. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public abstract class GenerationChunkHolder {
    private final ChunkPos pos;
    /** The chunk at the highest status reached so far, or null. */
    protected volatile ChunkAccess latestChunk;
    /** The last generation step completed, or null before the first. */
    private volatile ChunkStatus reached;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public ChunkAccess getLatestChunk() {
        return latestChunk;
    }

    /** The last generation step completed, or null before the first. */
    public ChunkStatus getReachedStatus() {
        return reached;
    }

    /** The chunk if generation has reached {@code status}, else null. */
    public ChunkAccess getChunkIfReached(ChunkStatus status) {
        ChunkStatus done = reached;
        return done != null && done.isOrAfter(status) ? latestChunk : null;
    }

    /** Records a completed step and the chunk it produced (the chunk first, so readers never see it early). */
    protected void completeStep(ChunkStatus status, ChunkAccess chunk) {
        // A step is recorded at once here; the real holder completes a future for each status.
        latestChunk = chunk;
        reached = status;
    }
}
