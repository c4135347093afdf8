package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Tells whether blending a chunk's neighbourhood can be skipped: every cached
 * chunk is the owned one at its position and no chunk in range carries
 * blending data.
 */
public final class FreshChunkBlending {
    private FreshChunkBlending() {
    }

    /** The chunk at the given chunk coordinates, or null. */
    @FunctionalInterface
    public interface ChunkLookup {
        ChunkAccess get(int x, int z);
    }

    public static boolean canSkip(List<ChunkAccess> cache, ChunkPos center, int blendWidth, ChunkLookup ownedChunks) {
        // A negative width or an empty cache cannot be proven fresh.
        if (blendWidth < 0 || cache.isEmpty()) {
            return false;
        }
        // The centre chunk must sit in the middle of the cache, e.g. index 4 of 9.
        if (ownedChunks.get(center.x, center.z) != cache.get(cache.size() / 2)) {
            return false;
        }
        for (ChunkAccess chunk : cache) {
            ChunkPos pos = chunk.getPos();
            if (ownedChunks.get(pos.x, pos.z) != chunk || chunk.getBlendingData() != null) {
                return false;
            }
        }
        // Checks the square of side 2 * blendWidth + 1 around the centre; missing chunks count as
        // having no blending data.
        for (int z = center.z - blendWidth; z <= center.z + blendWidth; z++) {
            for (int x = center.x - blendWidth; x <= center.x + blendWidth; x++) {
                ChunkAccess chunk = ownedChunks.get(x, z);
                if (chunk != null && chunk.getBlendingData() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
