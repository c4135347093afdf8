package net.minecraft.world.level.levelgen.synth;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code PerlinNoise}: a sum of {@link ImprovedNoise} octaves, each twice the
 * frequency and half the weight of the one before, summed as the mod's {@code PerlinNoiseMixin} sums them. Plain;
 * written from Ultra Fast Pregen's calls.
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

    /**
     * Octaves from frequency {@code 2^firstOctave} on, one per amplitude, each seeded from {@code random}. The
     * weights are scaled so that they sum to 1 when all amplitudes are 1.
     */
    public static PerlinNoise create(RandomSource random, int firstOctave, double... amplitudes) {
        int n = amplitudes.length;
        ImprovedNoise[] levels = new ImprovedNoise[n];
        for (int i = 0; i < n; i++) {
            // Minecraft's non-legacy noise seeds each octave from a positional fork hashed by
            // octave name instead.
            RandomSource octave = RandomSource.create(random.nextLong());
            levels[i] = amplitudes[i] == 0.0 ? null : new ImprovedNoise(octave);
        }
        return new PerlinNoise(levels, new DoubleArrayList(amplitudes), Math.pow(2.0, firstOctave),
                Math.pow(2.0, n - 1) / (Math.pow(2.0, n) - 1.0));
    }

    /** {@code value} moved by a whole number of periods into [-PERIOD/2, PERIOD/2). */
    public static double wrap(double value) {
        return value - Math.floor(value / PERIOD + 0.5) * PERIOD;
    }

    /** The noise at a point; with {@code useFixedY} each octave samples at its own fixed y. */
    public double getValue(double x, double y, double z, double yScale, double yMax, boolean useFixedY) {
        double result = 0.0;
        double inputFactor = lowestFreqInputFactor;
        double valueFactor = lowestFreqValueFactor;
        for (int octave = 0; octave < noiseLevels.length; ++octave) {
            ImprovedNoise level = noiseLevels[octave];
            if (level != null) {
                double sample = level.noise(wrap(x * inputFactor), useFixedY ? -level.yo : wrap(y * inputFactor),
                        wrap(z * inputFactor), yScale * inputFactor, yMax * inputFactor);
                result += amplitudes.getDouble(octave) * sample * valueFactor;
            }
            inputFactor *= 2.0;
            valueFactor /= 2.0;
        }
        return result;
    }

    /** A bound of |{@link #getValue}| when sampled without y scaling. */
    public double maxValue() {
        double max = 0.0;
        double valueFactor = lowestFreqValueFactor;
        for (int octave = 0; octave < noiseLevels.length; ++octave) {
            if (noiseLevels[octave] != null) {
                max += Math.abs(amplitudes.getDouble(octave)) * ImprovedNoise.MAX_VALUE * valueFactor;
            }
            valueFactor /= 2.0;
        }
        return max;
    }
}
