package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code PositionalRandomFactory}: a random source per block position. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public interface PositionalRandomFactory {
    /** A random source seeded from the factory's seed and the position. */
    RandomSource at(int x, int y, int z);

    /** Sources seeded by mixing {@code seed} with the position. */
    static PositionalRandomFactory of(long seed) {
        return (x, y, z) -> {
            long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
            h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
            h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
            return RandomSource.create(h ^ h >>> 33);
        };
    }
}
