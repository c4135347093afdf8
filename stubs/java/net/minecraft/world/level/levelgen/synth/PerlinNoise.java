package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleList;

/**
 * Stand-in for Minecraft 1.21.1's {@code PerlinNoise}: a sum of {@link ImprovedNoise} octaves. Plain; written from
 * Ultra Fast Pregen's calls.
 */
public class PerlinNoise {
    /** Coordinates are wrapped into one period of this length, so that large ones keep their precision. */
    private static final double PERIOD = 1 << 25;

    /** One noise per octave, lowest frequency first; {@code null} where the amplitude is zero. */
    private final ImprovedNoise[] noiseLevels;
    private final DoubleList amplitudes;
    private final double lowestFreqInputFactor;
    private final double lowestFreqValueFactor;

    public PerlinNoise(ImprovedNoise[] noiseLevels, DoubleList amplitudes, double lowestFreqInputFactor,
            double lowestFreqValueFactor) {
        this.noiseLevels = noiseLevels;
        this.amplitudes = amplitudes;
        this.lowestFreqInputFactor = lowestFreqInputFactor;
        this.lowestFreqValueFactor = lowestFreqValueFactor;
    }

    /** {@code value} moved by a whole number of periods into [-PERIOD/2, PERIOD/2]. */
    public static double wrap(double value) {
        return Math.IEEEremainder(value, PERIOD);
    }

    /** The noise at a point; with {@code useFixedY} each octave samples at its own fixed y. */
    public double getValue(double x, double y, double z, double yScale, double yMax, boolean useFixedY) {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }
}
