package net.minecraft.world.level.levelgen;

import java.util.Locale;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;

/**
 * Stand-in for Minecraft 1.21.1's {@code DensityFunctions}: the kinds of density function nodes and their factories.
 * Each node's {@code minValue()}/{@code maxValue()} are true bounds of what it computes. Plain; written from Ultra
 * Fast Pregen's calls.
 */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A codec object for one kind of node, told apart by identity. */
    static <A> KeyDispatchDataCodec<A> codec(String name) {
        return new KeyDispatchDataCodec<>(name);
    }

    /** {@code a + b}; with a constant operand a {@link MulOrAdd}. */
    public static DensityFunction add(DensityFunction a, DensityFunction b) {
        return withConstant(Op.ADD, a, b);
    }

    /** {@code a * b}; with a constant operand a {@link MulOrAdd}. */
    public static DensityFunction mul(DensityFunction a, DensityFunction b) {
        return withConstant(Op.MUL, a, b);
    }

    public static DensityFunction min(DensityFunction a, DensityFunction b) {
        return new Ap2(Op.MIN, a, b);
    }

    public static DensityFunction max(DensityFunction a, DensityFunction b) {
        return new Ap2(Op.MAX, a, b);
    }

    private static DensityFunction withConstant(Op op, DensityFunction a, DensityFunction b) {
        if (a instanceof Constant constant) {
            return new MulOrAdd(op, b, constant.value());
        }
        return b instanceof Constant constant ? new MulOrAdd(op, a, constant.value()) : new Ap2(op, a, b);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** {@code fromValue} at or below {@code fromY}, {@code toValue} at or above {@code toY}, linear between. */
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    /** {@code whenInRange} where {@code input} lies in [minInclusive, maxExclusive), else {@code whenOutOfRange}. */
    public static DensityFunction rangeChoice(DensityFunction input, double minInclusive, double maxExclusive,
            DensityFunction whenInRange, DensityFunction whenOutOfRange) {
        return new RangeChoice(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange);
    }

    public static DensityFunction blendDensity(DensityFunction input) {
        return new BlendDensity(input);
    }

    /** {@code noise} at (x * xzScale + shiftX, y * yScale, z * xzScale + shiftZ); with {@code yScale} 0 it is 2D. */
    public static DensityFunction shiftedNoise2d(DensityFunction shiftX, DensityFunction shiftZ, double xzScale,
            double yScale, DensityFunction.NoiseHolder noise) {
        return new ShiftedNoise(shiftX, constant(0.0), shiftZ, xzScale, yScale, noise);
    }

    /** {@code noise} at the block scaled, unshifted. */
    public static DensityFunction noise(DensityFunction.NoiseHolder noise, double xzScale, double yScale) {
        // This stub builds a ShiftedNoise with zero shifts, whose codec is shifted_noise.
        // Minecraft returns a separate Noise node with its own codec.
        return shiftedNoise2d(constant(0.0), constant(0.0), xzScale, yScale, noise);
    }

    public static DensityFunction interpolated(DensityFunction input) {
        return new Marker(Marker.Type.INTERPOLATED, input);
    }

    public static DensityFunction flatCache(DensityFunction input) {
        return new Marker(Marker.Type.FLAT_CACHE, input);
    }

    public static DensityFunction cacheAllInCell(DensityFunction input) {
        return new Marker(Marker.Type.CACHE_ALL_IN_CELL, input);
    }

    /** The structure term of a noise chunk's density. */
    public interface BeardifierOrMarker extends DensityFunction {
    }

    /** The operations of {@link Ap2} and {@link MulOrAdd}, each with its own codec. */
    enum Op {
        ADD, MUL, MIN, MAX;

        final KeyDispatchDataCodec<DensityFunction> codec = DensityFunctions.codec(name().toLowerCase(Locale.ROOT));

        double apply(double a, double b) {
            return switch (this) {
                case ADD -> a + b;
                case MUL -> a * b;
                case MIN -> Math.min(a, b);
                case MAX -> Math.max(a, b);
            };
        }

        /** The least or greatest result over a in [a0, a1], b in [b0, b1]: each operation has it at a corner. */
        double bound(boolean least, double a0, double a1, double b0, double b1) {
            double p = apply(a0, b0);
            double q = apply(a0, b1);
            double r = apply(a1, b0);
            double s = apply(a1, b1);
            return least ? Math.min(Math.min(p, q), Math.min(r, s)) : Math.max(Math.max(p, q), Math.max(r, s));
        }
    }

    /** An operation on two functions. */
    record Ap2(Op type, DensityFunction argument1, DensityFunction argument2, double minValue, double maxValue)
            implements DensityFunction {
        Ap2(Op type, DensityFunction argument1, DensityFunction argument2) {
            this(type, argument1, argument2,
                    type.bound(true, argument1.minValue(), argument1.maxValue(), argument2.minValue(),
                            argument2.maxValue()),
                    type.bound(false, argument1.minValue(), argument1.maxValue(), argument2.minValue(),
                            argument2.maxValue()));
        }

        public double compute(FunctionContext context) {
            // This stub always computes both arguments. Minecraft's Ap2 skips the second when the
            // first settles the result: 0 for MUL, or a value past the second's bounds for MIN and
            // MAX.
            return type.apply(argument1.compute(context), argument2.compute(context));
        }

        public DensityFunction mapAll(Visitor visitor) {
            // This stub rebuilds an Ap2 even when mapping made an argument constant. Minecraft's
            // Ap2 goes through the factory again and can give a MulOrAdd.
            return visitor.apply(new Ap2(type, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }

        public KeyDispatchDataCodec<DensityFunction> codec() {
            return type.codec;
        }
    }

    /** {@code input} added to or multiplied by a constant; its codec is that of the {@link Ap2} operation. */
    record MulOrAdd(Op type, DensityFunction input, double argument, double minValue, double maxValue)
            implements DensityFunction {
        MulOrAdd(Op type, DensityFunction input, double argument) {
            this(type, input, argument, type.bound(true, input.minValue(), input.maxValue(), argument, argument),
                    type.bound(false, input.minValue(), input.maxValue(), argument, argument));
        }

        public double compute(FunctionContext context) {
            return type.apply(input.compute(context), argument);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new MulOrAdd(type, input.mapAll(visitor), argument));
        }

        public KeyDispatchDataCodec<DensityFunction> codec() {
            return type.codec;
        }
    }

    /** A fixed function of {@code input}. */
    record Mapped(Type type, DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        Mapped(Type type, DensityFunction input) {
            this(type, input, type.least(input.minValue(), input.maxValue()),
                    Math.max(type.apply(input.minValue()), type.apply(input.maxValue())));
        }

        /** The mappings, each with its own codec. */
        enum Type {
            ABS, SQUARE, CUBE, HALF_NEGATIVE, QUARTER_NEGATIVE, SQUEEZE;

            final KeyDispatchDataCodec<DensityFunction> codec = DensityFunctions.codec(name().toLowerCase(Locale.ROOT));

            double apply(double v) {
                return switch (this) {
                    case ABS -> Math.abs(v);
                    case SQUARE -> v * v;
                    case CUBE -> v * v * v;
                    case HALF_NEGATIVE -> v > 0.0 ? v : v * 0.5;
                    case QUARTER_NEGATIVE -> v > 0.0 ? v : v * 0.25;
                    case SQUEEZE -> {
                        double c = Mth.clamp(v, -1.0, 1.0);
                        yield c / 2.0 - c * c * c / 24.0;
                    }
                };
            }

            /** The least value over [lo, hi]: ABS and SQUARE fall to 0 at 0, the others only rise. */
            double least(double lo, double hi) {
                return (this == ABS || this == SQUARE) && lo < 0.0 && hi > 0.0 ? 0.0 : Math.min(apply(lo), apply(hi));
            }
        }

        public double compute(FunctionContext context) {
            return type.apply(input.compute(context));
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Mapped(type, input.mapAll(visitor)));
        }

        public KeyDispatchDataCodec<DensityFunction> codec() {
            return type.codec;
        }
    }

    /** {@code input} clamped to [minValue, maxValue]. */
    record Clamp(DensityFunction input, double minValue, double maxValue) implements DensityFunction {
        private static final KeyDispatchDataCodec<Clamp> CODEC = DensityFunctions.codec("clamp");

        public double compute(FunctionContext context) {
            return Mth.clamp(input.compute(context), minValue, maxValue);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue));
        }

        public KeyDispatchDataCodec<Clamp> codec() {
            return CODEC;
        }
    }

    /** See {@link DensityFunctions#rangeChoice}. */
    record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange,
            DensityFunction whenOutOfRange, double minValue, double maxValue) implements DensityFunction {
        private static final KeyDispatchDataCodec<RangeChoice> CODEC = DensityFunctions.codec("range_choice");

        RangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange,
                DensityFunction whenOutOfRange) {
            this(input, minInclusive, maxExclusive, whenInRange, whenOutOfRange,
                    Math.min(whenInRange.minValue(), whenOutOfRange.minValue()),
                    Math.max(whenInRange.maxValue(), whenOutOfRange.maxValue()));
        }

        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return (value >= minInclusive && value < maxExclusive ? whenInRange : whenOutOfRange).compute(context);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive,
                    whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        public KeyDispatchDataCodec<RangeChoice> codec() {
            return CODEC;
        }
    }

    record Constant(double value) implements DensityFunction {
        private static final KeyDispatchDataCodec<Constant> CODEC = DensityFunctions.codec("constant");

        public double compute(FunctionContext context) {
            return value;
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return value;
        }

        public double maxValue() {
            return value;
        }

        public KeyDispatchDataCodec<Constant> codec() {
            return CODEC;
        }
    }

    /** See {@link DensityFunctions#yClampedGradient}. */
    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        private static final KeyDispatchDataCodec<YClampedGradient> CODEC =
                DensityFunctions.codec("y_clamped_gradient");

        public double compute(FunctionContext context) {
            return Mth.clampedMap(context.blockY(), fromY, toY, fromValue, toValue);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return Math.min(fromValue, toValue);
        }

        public double maxValue() {
            return Math.max(fromValue, toValue);
        }

        public KeyDispatchDataCodec<YClampedGradient> codec() {
            return CODEC;
        }
    }

    /**
     * Where old terrain is blended in, the blender's density; elsewhere {@code input}. Blending is not modelled yet:
     * the only blender is {@code Blender.empty()}, which blends nothing.
     */
    record BlendDensity(DensityFunction input) implements DensityFunction {
        private static final KeyDispatchDataCodec<BlendDensity> CODEC = DensityFunctions.codec("blend_density");

        public double compute(FunctionContext context) {
            return input.compute(context);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new BlendDensity(input.mapAll(visitor)));
        }

        public double minValue() {
            return input.minValue();
        }

        public double maxValue() {
            return input.maxValue();
        }

        public KeyDispatchDataCodec<BlendDensity> codec() {
            return CODEC;
        }
    }

    /** {@code noise} at the block scaled and moved by the three shift functions. */
    record ShiftedNoise(DensityFunction shiftX, DensityFunction shiftY, DensityFunction shiftZ, double xzScale,
            double yScale, DensityFunction.NoiseHolder noise) implements DensityFunction {
        private static final KeyDispatchDataCodec<ShiftedNoise> CODEC = DensityFunctions.codec("shifted_noise");

        public double compute(FunctionContext context) {
            return noise.getValue(context.blockX() * xzScale + shiftX.compute(context),
                    context.blockY() * yScale + shiftY.compute(context),
                    context.blockZ() * xzScale + shiftZ.compute(context));
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new ShiftedNoise(shiftX.mapAll(visitor), shiftY.mapAll(visitor),
                    shiftZ.mapAll(visitor), xzScale, yScale, noise));
        }

        public double minValue() {
            return -noise.maxValue();
        }

        public double maxValue() {
            return noise.maxValue();
        }

        public KeyDispatchDataCodec<ShiftedNoise> codec() {
            return CODEC;
        }
    }

    /**
     * Asks a {@code NoiseChunk} to compute {@code wrapped} its way: interpolated between cell corners, cached per
     * noise column, or cached for every block of the current cell. Outside a noise chunk it is just
     * {@code wrapped}.
     */
    record Marker(Type type, DensityFunction wrapped) implements DensityFunction {
        /** The ways a noise chunk computes a marked function, each with its own codec. */
        public enum Type {
            INTERPOLATED, FLAT_CACHE, CACHE_ALL_IN_CELL;

            final KeyDispatchDataCodec<DensityFunction> codec = DensityFunctions.codec(name().toLowerCase(Locale.ROOT));
        }

        public double compute(FunctionContext context) {
            return wrapped.compute(context);
        }

        public void fillArray(double[] values, ContextProvider provider) {
            wrapped.fillArray(values, provider);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new Marker(type, wrapped.mapAll(visitor)));
        }

        public double minValue() {
            return wrapped.minValue();
        }

        public double maxValue() {
            return wrapped.maxValue();
        }

        public KeyDispatchDataCodec<DensityFunction> codec() {
            return type.codec;
        }
    }

    /** Stands for the structures' {@code Beardifier}, which a noise chunk puts in its place; 0 elsewhere. */
    enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        private static final KeyDispatchDataCodec<DensityFunction> CODEC = DensityFunctions.codec("beardifier");

        public double compute(FunctionContext context) {
            return 0.0;
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return 0.0;
        }

        public double maxValue() {
            return 0.0;
        }

        public KeyDispatchDataCodec<DensityFunction> codec() {
            return CODEC;
        }
    }
}
