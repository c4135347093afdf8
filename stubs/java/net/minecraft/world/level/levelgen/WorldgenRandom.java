package net.minecraft.world.level.levelgen;

/**
 * Stand-in for Minecraft 1.21.1's {@code WorldgenRandom}: the random source of world generation, known here only as a
 * class. Plain; written from Ultra Fast Pregen's calls.
 */
public final class WorldgenRandom {
    private WorldgenRandom() {
    }
}
