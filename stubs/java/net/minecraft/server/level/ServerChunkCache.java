package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Stand-in for Minecraft 1.21.1's {@code ServerChunkCache}: a level's chunk source (its generator, chunk map and light
 * engine). It answers from the chunks the chunk map holds; loading more is not written yet. Plain.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, String worldName, Path regionFolder) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level, worldName, regionFolder);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** The held chunk at that status or later; null if not held and {@code load} is false. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = held(x, z);
        if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) {
            return chunk;
        }
        if (!load) {
            return null;
        }
        throw new UnsupportedOperationException("chunk system stand-in: not implemented yet");
    }

    /** The held chunk if it is full, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return held(x, z) instanceof LevelChunk chunk ? chunk : null;
    }

    /** The held chunk, as the light engine reads it, or null. */
    public LightChunk getChunkForLighting(int x, int z) {
        return held(x, z);
    }

    /** Writes what the chunk storage still has queued and closes it. */
    public void close() throws IOException {
        chunkMap.close();
    }

    private ChunkAccess held(int x, int z) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.asLong(x, z));
        return holder == null ? null : holder.getLatestChunk();
    }
}
