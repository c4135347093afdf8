package net.minecraft.world.level.biome;

/**
 * Stand-in for Minecraft 1.21.1's {@code Climate}: climate parameters and the lookup of a value by climate. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public final class Climate {
    private Climate() {
    }

    /** A closed range of one climate parameter, in fixed-point units. */
    public record Parameter(long min, long max) {
    }

    /** The climate sampled at one point. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
            long weirdness) {
    }

    /** Values placed in climate space, looked up by the nearest entry. */
    public static class ParameterList<T> {
        /** The value whose climate space lies nearest to {@code target}. */
        public T findValue(TargetPoint target) {
            throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
        }
    }
}
