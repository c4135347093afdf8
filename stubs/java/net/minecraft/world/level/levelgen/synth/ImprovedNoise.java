package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code ImprovedNoise}: one octave of Perlin noise, a shuffled permutation and
 * random offsets. Not final: the mod casts it to a mixin interface. Plain; written from Ultra Fast Pregen's calls.
 */
public class ImprovedNoise {
    /** Permutation of 0..255. */
    private final byte[] p = new byte[256];
    public final double xo;
    public final double yo;
    public final double zo;

    public ImprovedNoise(RandomSource random) {
        xo = offset(random);
        yo = offset(random);
        zo = offset(random);
        for (int i = 0; i < 256; i++) {
            p[i] = (byte) i;
        }
        for (int i = 0; i < 256; i++) {
            int j = i + random.nextInt(256 - i);
            byte swap = p[i];
            p[i] = p[j];
            p[j] = swap;
        }
    }

    /** A coordinate offset in [0, 256) with a resolution of 1/65536. */
    private static double offset(RandomSource random) {
        return random.nextInt(1 << 24) / 65536.0;
    }
}
