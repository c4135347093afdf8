package com.example.pregen;

/**
 * Splits a square pregen area into a grid of tiles ("batches") that are generated one
 * after another. The area starts {@code worldSize / 2} blocks before its center on each
 * axis; its chunks are split as evenly as possible into {@link #tilesPerAxis()} tiles per
 * axis, so the tiles cover every chunk of the area exactly once and none is empty.
 */
final class ChunkBatchPlan {
    /** One tile: a rectangle of whole chunks, starting at the block of its first chunk. */
    record Tile(int minBlockX, int minBlockZ, int chunksX, int chunksZ) {
        int totalChunks() {
            return chunksX * chunksZ;
        }
    }

    private final int minBlockX;
    private final int minBlockZ;
    private final int minChunkX;
    private final int minChunkZ;
    private final int chunksX;
    private final int chunksZ;
    private final int tilesPerAxis;

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks, int centerX, int centerZ) {
        this.minBlockX = centerX - worldSizeBlocks / 2;
        this.minBlockZ = centerZ - worldSizeBlocks / 2;
        this.minChunkX = Math.floorDiv(minBlockX, 16);
        this.minChunkZ = Math.floorDiv(minBlockZ, 16);
        // Counts every chunk the area touches, including partial ones at both edges. Example:
        // center 0 and size 100 give blocks -50..49, which are chunks -4..3, so 8 chunks.
        this.chunksX = Math.floorDiv(minBlockX + worldSizeBlocks - 1, 16) - minChunkX + 1;
        this.chunksZ = Math.floorDiv(minBlockZ + worldSizeBlocks - 1, 16) - minChunkZ + 1;
        int tiles = (worldSizeBlocks + batchSizeBlocks - 1) / batchSizeBlocks;
        // At least one tile, and never more tiles than chunks on the shorter axis, so no tile is
        // empty.
        this.tilesPerAxis = Math.max(1, Math.min(tiles, Math.min(chunksX, chunksZ)));
    }

    int totalBatches() {
        return tilesPerAxis * tilesPerAxis;
    }

    int totalChunks() {
        return chunksX * chunksZ;
    }

    int tilesPerAxis() {
        return tilesPerAxis;
    }

    int minBlockX() {
        return minBlockX;
    }

    int minBlockZ() {
        return minBlockZ;
    }

    int chunksX() {
        return chunksX;
    }

    int chunksZ() {
        return chunksZ;
    }

    boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX && chunkX < minChunkX + chunksX
            && chunkZ >= minChunkZ && chunkZ < minChunkZ + chunksZ;
    }

    /** The tile at grid index ({@code bx}, {@code bz}), both in {@code [0, tilesPerAxis)}. */
    Tile tile(int bx, int bz) {
        int x0 = split(chunksX, bx);
        int z0 = split(chunksZ, bz);
        return new Tile((minChunkX + x0) * 16, (minChunkZ + z0) * 16,
            split(chunksX, bx + 1) - x0, split(chunksZ, bz + 1) - z0);
    }

    /** First chunk offset of tile {@code index} when {@code chunks} are split evenly. */
    private int split(int chunks, int index) {
        // The long product cannot overflow. Example: 8 chunks in 3 tiles give offsets 0, 2, 5, 8,
        // which are tiles of 2, 3 and 3 chunks; index tilesPerAxis always gives all chunks.
        return (int) ((long) chunks * index / tilesPerAxis);
    }
}
