package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code SimplexNoise}: here only its gradient table, which {@link ImprovedNoise}
 * samples with and the mod reads through a subclass. Plain; written from Ultra Fast Pregen's calls.
 */
public class SimplexNoise {
    /** Ken Perlin's improved-noise gradients: the twelve cube edge directions, four of them repeated to make 16. */
    protected static final int[][] GRADIENT = {
        {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
        {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};

    /** The stand-in samples no simplex noise; the random source is not used. */
    public SimplexNoise(RandomSource random) {
    }
}
