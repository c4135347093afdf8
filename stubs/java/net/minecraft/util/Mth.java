package net.minecraft.util;

/** Stand-in for Minecraft 1.21.1's {@code Mth}: the math helpers the mod calls. Plain. */
public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /** The Perlin fade curve 6t^5 - 15t^4 + 10t^3. */
    public static double smoothstep(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** {@code a + t * (b - a)}. */
    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Maps {@code value} from [fromMin, fromMax] to [toMin, toMax], clamped to the ends. */
    public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
        double t = clamp((value - fromMin) / (fromMax - fromMin), 0, 1);
        return toMin + t * (toMax - toMin);
    }
}
