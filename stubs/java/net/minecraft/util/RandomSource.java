package net.minecraft.util;

/**
 * Stand-in for Minecraft 1.21.1's {@code RandomSource}: a source of random numbers, and a plain seeded one (a 48-bit
 * linear congruential generator). Plain; written from Ultra Fast Pregen's calls.
 */
public interface RandomSource {
    /** A number in [0, bound). */
    int nextInt(int bound);

    long nextLong();

    /** A number in [0, 1). */
    double nextDouble();

    /** A number in [0, 1). */
    default float nextFloat() {
        return (float) nextDouble();
    }

    default boolean nextBoolean() {
        return nextInt(2) == 0;
    }

    /** A normally distributed number (mean 0, deviation 1). */
    default double nextGaussian() {
        double u = Math.max(1.0e-12, nextDouble());
        return Math.sqrt(-2.0 * Math.log(u)) * Math.cos(2.0 * Math.PI * nextDouble());
    }

    /** A random source whose numbers follow from {@code seed} alone. */
    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    /** A 48-bit linear congruential generator; not thread-safe. */
    final class Seeded implements RandomSource {
        private static final long MULTIPLIER = 0x5DEECE66DL;
        private static final long MASK = (1L << 48) - 1;

        private long seed;

        Seeded(long seed) {
            this.seed = (seed ^ MULTIPLIER) & MASK;
        }

        private int next(int bits) {
            seed = seed * MULTIPLIER + 0xBL & MASK;
            return (int) (seed >>> 48 - bits);
        }

        @Override
        public int nextInt(int bound) {
            if (bound <= 0) {
                throw new IllegalArgumentException("Bound must be positive");
            }
            // Minecraft multiplies and shifts like this only for power-of-two bounds; other bounds
            // go through a remainder loop there.
            return (int) ((next(31) & 0xFFFFFFFFL) * bound >>> 31);
        }

        @Override
        public long nextLong() {
            return ((long) next(32) << 32) + next(32);
        }

        @Override
        public double nextDouble() {
            return (((long) next(26) << 27) + next(27)) * 0x1.0p-53;
        }
    }
}
