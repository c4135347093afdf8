/*
 * Caches chunks for the 5x5 area centred on one chunk. Callers get a slot from slot, then read or
 * write with get and put at that slot. A slot of -1 must not be passed on, since the array index
 * would be out of bounds.
 */
package com.example.pregen;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * A 5x5 chunk cache around a center chunk; {@link #NONE} caches
 * nothing.
 *
 * <p>Not thread-safe.
 */
public final class RegionChunkCache {
    /**
     * Its zero-length array makes slot return -1 for every chunk.
     */
    public static final RegionChunkCache NONE = new RegionChunkCache(0, 0, 0);

    private static final int RADIUS = 2;
    private static final int SIZE = RADIUS * 2 + 1;

    private final int minX;
    private final int minZ;
    private final ChunkAccess[] chunks;

    private RegionChunkCache(int centerX, int centerZ, int chunkCount) {
        minX = centerX - RADIUS;
        minZ = centerZ - RADIUS;
        chunks = new ChunkAccess[chunkCount];
    }

    public static RegionChunkCache around(int centerX, int centerZ) {
        return new RegionChunkCache(centerX, centerZ, SIZE * SIZE);
    }

    /** The chunk's cache slot, or -1 outside the cached area. */
    public int slot(int chunkX, int chunkZ) {
        int x = chunkX - minX;
        int z = chunkZ - minZ;
        // With around(10, -3), min is (8, -5): chunk (12, -1) gives slot 4*5+4 = 24, and chunk
        // (13, -3) gives x = 5 and slot -1.
        return chunks.length == 0 || x < 0 || x >= SIZE || z < 0 || z >= SIZE
                ? -1 : x * SIZE + z;
    }

    public ChunkAccess get(int slot) {
        return chunks[slot];
    }

    public void put(int slot, ChunkAccess chunk) {
        chunks[slot] = chunk;
    }
}
