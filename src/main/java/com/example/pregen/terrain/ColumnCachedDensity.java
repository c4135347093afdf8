package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

/**
 * A shifted noise whose value depends only on the column (x, z), computed once per column over a noise chunk's
 * area: the chunk's 16 x 16 columns and the next column in x and z, where the chunk samples its last cell corners.
 * Other positions fall through to the wrapped function. Values are the wrapped function's, bit for bit. One instance
 * belongs to one noise chunk, whose stages run one after another, so it needs no locking.
 */
public final class ColumnCachedDensity implements DensityFunction {
    /** Columns per side of the cached area. */
    private static final int SIZE = 17;
    /**
     * The class of a constant function, taken from an instance; tests compare the exact class.
     */
    private static final Class<?> CONSTANT = DensityFunctions.constant(1.0).getClass();
    private static final long NEGATIVE_ZERO = Double.doubleToRawLongBits(-0.0);

    private final DensityFunction function;
    private final int minBlockX;
    private final int minBlockZ;
    private final double[] values = new double[SIZE * SIZE];
    private final boolean[] known = new boolean[SIZE * SIZE];

    private ColumnCachedDensity(DensityFunction function, int minBlockX, int minBlockZ) {
        this.function = function;
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
    }

    /**
     * {@code function} cached per column over the chunk from ({@code minBlockX}, {@code minBlockZ}) if it is a
     * shifted noise whose value depends only on x and z; otherwise the same instance.
     */
    public static DensityFunction wrapIfColumnConstant(DensityFunction function, int minBlockX, int minBlockZ) {
        return isColumnConstantNoise(function) ? new ColumnCachedDensity(function, minBlockX, minBlockZ) : function;
    }

    /**
     * Whether a shifted noise samples at a y that no block y changes: {@code y * yScale + shiftY} with
     * {@code yScale} 0 is {@code shiftY} (+0 or -0 plus a constant that is not -0 gives the same bits), and x and z
     * are shifted by column-constant functions.
     */
    private static boolean isColumnConstantNoise(DensityFunction function) {
        if (!(function instanceof ShiftedNoiseAccessor noise) || noise.pregen$getYScale() != 0.0) {
            return false;
        }
        DensityFunction shiftY = noise.pregen$getShiftY();
        return shiftY.getClass() == CONSTANT && Double.doubleToRawLongBits(shiftY.minValue()) != NEGATIVE_ZERO
                && isColumnConstant(noise.pregen$getShiftX()) && isColumnConstant(noise.pregen$getShiftZ());
    }

    /**
     * Constants, column caches, column-constant shifted noises and flat caches; a flat cache is only ever built on
     * a 2D function, sampled per noise column of its own chunk, which covers this chunk's cached area.
     */
    private static boolean isColumnConstant(DensityFunction function) {
        return function.getClass() == CONSTANT || function instanceof ColumnCachedDensity
                || function instanceof FlatCacheAccessor || isColumnConstantNoise(function);
    }

    @Override
    public double compute(FunctionContext context) {
        int x = context.blockX() - minBlockX;
        int z = context.blockZ() - minBlockZ;
        // (x | z) < 0 catches either being negative; cached columns are 0 to 16, e.g. minBlockX 32
        // covers x 32 to 48.
        if ((x | z) < 0 || x >= SIZE || z >= SIZE) {
            return function.compute(context);
        }
        // One slot per column, x-major: index x * 17 + z.
        int index = x * SIZE + z;
        // A separate flag rather than a sentinel, since any double, NaN included, may be a real
        // value.
        if (!known[index]) {
            values[index] = function.compute(context);
            known[index] = true;
        }
        return values[index];
    }

    @Override
    public void fillArray(double[] array, ContextProvider provider) {
        // Each position goes through compute, and so through the cache.
        provider.fillAllDirectly(array, this);
    }

    /** The mapped function, cached again over the same area if it still qualifies. */
    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // The visitor receives the rewrapped function, or the mapped one itself if it no longer
        // qualifies.
        return visitor.apply(wrapIfColumnConstant(function.mapAll(visitor), minBlockX, minBlockZ));
    }

    @Override
    public double minValue() {
        return function.minValue();
    }

    @Override
    public double maxValue() {
        return function.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // The codec and value range are the wrapped function's, so the wrapper reports itself as
        // that function.
        return function.codec();
    }
}
