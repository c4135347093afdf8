package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Stand-in for Minecraft 1.21.1's {@code ThreadedLevelLightEngine}: the server's light engine. Plain. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    /** Releases the light kept for a chunk that is no longer lit; the stand-in keeps none yet, so nothing to do. */
    protected void updateChunkStatus(ChunkPos pos) {
    }
}
