package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

/** Stand-in for Minecraft 1.21.1's {@code GenerationChunkHolder}: a chunk position's chunk while it loads. Plain. */
public abstract class GenerationChunkHolder {
    /** The chunk at the highest status reached so far, or null. */
    protected volatile ChunkAccess latestChunk;

    public ChunkAccess getLatestChunk() {
        return latestChunk;
    }
}
