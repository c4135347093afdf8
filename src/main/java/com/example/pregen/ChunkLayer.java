package com.example.pregen;

/** The generation layers {@link InMemoryChunkGrid} runs over a tile, in pipeline order. */
enum ChunkLayer {
    /** Structure starts and references. */
    STRUCTURES,
    /** Biomes, noise and surface, on the fused fast path or Minecraft's per-status path. */
    TERRAIN_PIPELINE,
    /** Caves and aquifers. */
    CARVERS,
    /** Decoration. */
    FEATURES,
    /** Light. */
    LIGHTING
}
