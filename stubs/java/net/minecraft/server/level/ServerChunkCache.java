package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Stand-in for Minecraft 1.21.1's {@code ServerChunkCache}: a level's chunk source (its generator, random state,
 * chunk map and light engine). Lookups answer from the chunk map's holders; loading generates on the server thread
 * (inline there, else submitted and waited for). The mod's mixin injects into {@link #getChunk} and
 * {@link #getChunkForLighting}. Plain; written from Ultra Fast Pregen's calls.
 */
public class ServerChunkCache {
    public final ChunkMap chunkMap;
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final ThreadedLevelLightEngine lightEngine;
    private volatile RandomState randomState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, String worldName, Path regionFolder) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level, generator, worldName, regionFolder);
        this.lightEngine = new ThreadedLevelLightEngine(this);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The level's random state, made once by the generator from the level's seed. */
    public RandomState randomState() {
        RandomState state = randomState;
        if (state == null) {
            synchronized (this) {
                state = randomState;
                if (state == null) {
                    state = generator.createRandomState(level.getSeed());
                    randomState = state;
                }
            }
        }
        return state;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * The held chunk if it has reached {@code status}; otherwise null if {@code load} is false, else the chunk
     * generated up to {@code status} on the server thread (run at once there, waited for from other threads).
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkAccess chunk = chunkMap.getHeld(x, z, status);
        if (chunk != null || !load) {
            return chunk;
        }
        return level.getServer().submit(() -> chunkMap.load(x, z, status)).join();
    }

    /** The held chunk if it is full, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return chunkMap.getHeld(x, z, ChunkStatus.FULL) instanceof LevelChunk chunk ? chunk : null;
    }

    /** The held chunk once its own blocks are final (features placed), as the light engine reads it; else null. */
    public LightChunk getChunkForLighting(int x, int z) {
        return chunkMap.getHeld(x, z, ChunkStatus.FEATURES);
    }

    /** Saves the held chunks, writes what the chunk storage has queued and closes it; once the server has stopped. */
    public void close() throws IOException {
        chunkMap.saveAllChunks();
        // The light engine is left running here; the real cache closes it before the chunk map.
        chunkMap.close();
    }
}
