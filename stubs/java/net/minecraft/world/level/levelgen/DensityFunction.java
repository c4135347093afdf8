package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * Stand-in for Minecraft 1.21.1's {@code DensityFunction}: a density (or other value) at each block of the world.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public interface DensityFunction {
    double compute(FunctionContext context);

    /** Fills {@code values} with this function at each position {@code provider} names. */
    default void fillArray(double[] values, ContextProvider provider) {
        provider.fillAllDirectly(values, this);
    }

    /** This function with {@code visitor} applied to every node, children first. */
    DensityFunction mapAll(Visitor visitor);

    /** A lower bound of every value this function computes. */
    double minValue();

    /** An upper bound of every value this function computes. */
    double maxValue();

    /** The codec of this function's kind (and operation); one object per kind. */
    KeyDispatchDataCodec<? extends DensityFunction> codec();

    default DensityFunction clamp(double min, double max) {
        return new DensityFunctions.Clamp(this, min, max);
    }

    default DensityFunction abs() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.ABS, this);
    }

    default DensityFunction square() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUARE, this);
    }

    default DensityFunction cube() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.CUBE, this);
    }

    default DensityFunction halfNegative() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.HALF_NEGATIVE, this);
    }

    default DensityFunction quarterNegative() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.QUARTER_NEGATIVE, this);
    }

    default DensityFunction squeeze() {
        return new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.SQUEEZE, this);
    }

    /** The block a function is computed at. */
    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** A single block as a {@link FunctionContext}. */
    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    /** A run of positions, for {@link #fillArray}. */
    interface ContextProvider {
        FunctionContext forIndex(int index);

        /** Computes {@code function} at every position of the run, in order. */
        void fillAllDirectly(double[] values, DensityFunction function);
    }

    /** A seeded noise as a density function node holds it. */
    record NoiseHolder(PerlinNoise noise) {
        public double getValue(double x, double y, double z) {
            // This stub samples one PerlinNoise. Minecraft's NoiseHolder wraps a NormalNoise that
            // blends two Perlin noises, so values differ.
            return noise.getValue(x, y, z, 0.0, 0.0, false);
        }

        /** A bound of |{@link #getValue}|. */
        public double maxValue() {
            return noise.maxValue();
        }
    }

    /** Maps one node of a function tree, see {@link #mapAll}. */
    @FunctionalInterface
    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
