package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code PositionalRandomFactory}: a random source per block position. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public interface PositionalRandomFactory {
    /** A random source seeded from the factory's seed and the position. */
    RandomSource at(int x, int y, int z);
}
