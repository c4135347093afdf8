package net.minecraft.world.level.levelgen.structure;

/**
 * Stand-in for Minecraft 1.21.1's {@code TerrainAdjustment}: how a structure piece reshapes the terrain around it.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public enum TerrainAdjustment {
    /** The terrain is left as it is. */
    NONE,
    /** The terrain is raised or cut to meet the piece. */
    BEARD_THIN
}
