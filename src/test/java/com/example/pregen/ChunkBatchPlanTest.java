/*
 * Checks ChunkBatchPlan's tile grid over six layouts, including a tile size larger than the area
 * and a centre far from the origin. For each tile and each chunk in it, the test records the chunk
 * in a set: a repeat fails add, and the final set size must equal the plan's chunk count. The
 * edges are then checked chunk by chunk.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

/** The tile grid: every chunk of the area in exactly one tile, no empty tile, whatever the center. */
class ChunkBatchPlanTest {
    @Test
    void tilesPartitionTheAreaExactly() {
        // Each case is area width in blocks, tile size in blocks, centre x, centre z, as the
        // minBlockX check shows.
        int[][] cases = {{1000, 1000, 0, 0}, {1000, 600, 0, 0}, {3000, 512, 7, -9}, {2000, 700, -8, 8},
            {1000, 256, 29_000_001, -15}, {1000, 10_000, 5, 5}};
        for (int[] c : cases) {
            ChunkBatchPlan plan = new ChunkBatchPlan(c[0], c[1], c[2], c[3]);
            String name = java.util.Arrays.toString(c);
            // For {1000, 600, 0, 0} the area starts at block 0 - 500 = -500.
            assertEquals(c[2] - c[0] / 2, plan.minBlockX(), name);
            assertEquals(plan.tilesPerAxis() * plan.tilesPerAxis(), plan.totalBatches(), name);
            LongSet seen = new LongOpenHashSet();
            for (int bx = 0; bx < plan.tilesPerAxis(); bx++) {
                for (int bz = 0; bz < plan.tilesPerAxis(); bz++) {
                    ChunkBatchPlan.Tile tile = plan.tile(bx, bz);
                    assertTrue(tile.chunksX() > 0 && tile.chunksZ() > 0, name);
                    // A tile spans at most ceil(tile/16) + 1 chunks per axis; for a tile of 600
                    // that is 615 / 16 + 1 = 39.
                    assertTrue(tile.chunksX() <= (c[1] + 15) / 16 + 1 && tile.chunksZ() <= (c[1] + 15) / 16 + 1, name);
                    assertEquals(tile.chunksX() * tile.chunksZ(), tile.totalChunks(), name);
                    for (int x = 0; x < tile.chunksX(); x++) {
                        for (int z = 0; z < tile.chunksZ(); z++) {
                            // floorDiv rather than division, so negative blocks map to the chunk
                            // below: block -500 is chunk -32, not -31.
                            int cx = Math.floorDiv(tile.minBlockX(), 16) + x;
                            int cz = Math.floorDiv(tile.minBlockZ(), 16) + z;
                            assertTrue(plan.containsChunk(cx, cz), name);
                            assertTrue(seen.add(ChunkPos.asLong(cx, cz)), name);
                        }
                    }
                }
            }
            assertEquals(plan.totalChunks(), seen.size(), name);
            assertEquals(plan.chunksX() * plan.chunksZ(), plan.totalChunks(), name);
            int minChunkX = Math.floorDiv(plan.minBlockX(), 16);
            int minChunkZ = Math.floorDiv(plan.minBlockZ(), 16);
            // The chunks just west of, just north of, and just east of the area's corner must lie
            // outside it.
            assertTrue(!plan.containsChunk(minChunkX - 1, minChunkZ) && !plan.containsChunk(minChunkX, minChunkZ - 1)
                && !plan.containsChunk(minChunkX + plan.chunksX(), minChunkZ), name);
            // The last chunk holds the area's last block: for width 1000 centred on 0, block 499
            // is chunk 31, so chunksX is 31 - (-32) + 1 = 64.
            assertEquals(Math.floorDiv(plan.minBlockX() + c[0] - 1, 16), minChunkX + plan.chunksX() - 1, name);
        }
    }
}
