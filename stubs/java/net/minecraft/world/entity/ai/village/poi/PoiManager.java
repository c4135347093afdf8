package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Stand-in for Minecraft 1.21.1's {@code PoiManager}: points of interest. The stand-in records none. Plain. */
public final class PoiManager {
    /** Would re-scan a section whose blocks changed; with no points of interest there is nothing to redo. */
    public void checkConsistencyWithBlocks(SectionPos section, LevelChunkSection blocks) {
    }
}
