package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseChunk}: samples a chunk's density at cell corners and interpolates it
 * block by block. The fields and wrappers the mod reads exist; the cell machinery is not written yet. Not final: the
 * mod casts it to a mixin interface. Plain; written from Ultra Fast Pregen's calls.
 */
public class NoiseChunk {
    final List<NoiseInterpolator> interpolators = new ArrayList<>();
    final List<CacheAllInCell> cellCaches = new ArrayList<>();
    private final Map<DensityFunction, DensityFunction> wrapped = new HashMap<>();
    private final BlockStateFiller blockStateRule;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Blender blender;
    private final Aquifer aquifer;
    final int cellWidth;
    final int cellHeight;
    final int cellCountXZ;
    /** The first noise (quart) coordinates of the chunk. */
    final int firstNoiseX;
    final int firstNoiseZ;
    /** Counts of interpolated blocks and of interpolator array updates. */
    long interpolationCounter;
    long arrayInterpolationCounter;

    public NoiseChunk(int cellCountXZ, int cellWidth, int cellHeight, int firstNoiseX, int firstNoiseZ,
            DensityFunctions.BeardifierOrMarker beardifier, Blender blender, Aquifer aquifer,
            BlockStateFiller blockStateRule) {
        this.cellCountXZ = cellCountXZ;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.firstNoiseX = firstNoiseX;
        this.firstNoiseZ = firstNoiseZ;
        this.beardifier = beardifier;
        this.blender = blender;
        this.aquifer = aquifer;
        this.blockStateRule = blockStateRule;
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public void initializeForFirstCellX() {
        notImplemented();
    }

    public void advanceCellX(int cellX) {
        notImplemented();
    }

    public void selectCellYZ(int cellY, int cellZ) {
        notImplemented();
    }

    public void updateForY(int blockY, double fractionY) {
        notImplemented();
    }

    public void updateForX(int blockX, double fractionX) {
        notImplemented();
    }

    public void updateForZ(int blockZ, double fractionZ) {
        notImplemented();
    }

    public void swapSlices() {
        notImplemented();
    }

    public void stopInterpolation() {
        notImplemented();
    }

    /** {@code function} as this chunk computes it, wrapped once per function. */
    protected DensityFunction wrap(DensityFunction function) {
        return wrapped.computeIfAbsent(function, this::wrapNew);
    }

    private DensityFunction wrapNew(DensityFunction function) {
        return notImplemented();
    }

    /** The block at the current position; {@code null} means the default block. */
    protected BlockState getInterpolatedState() {
        return notImplemented();
    }

    /** Throws; a call rather than a throw statement, so that {@code wrapNew} keeps the return the mod injects at. */
    private static <T> T notImplemented() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    /** Picks the block for a point of the chunk. */
    @FunctionalInterface
    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }

    /** A density interpolated between the corners of the current cell; the slices hold two x planes, [z][y]. */
    public class NoiseInterpolator implements DensityFunction {
        private final DensityFunction noiseFiller;
        double[][] slice0;
        double[][] slice1;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
        }

        public double compute(FunctionContext context) {
            return notImplemented();
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return noiseFiller.minValue();
        }

        public double maxValue() {
            return noiseFiller.maxValue();
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return notImplemented();
        }
    }

    /** A density computed once for every block of the current cell. */
    class CacheAllInCell implements DensityFunction {
        final DensityFunction noiseFiller;

        CacheAllInCell(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
        }

        public double compute(FunctionContext context) {
            return notImplemented();
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return noiseFiller.minValue();
        }

        public double maxValue() {
            return noiseFiller.maxValue();
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return notImplemented();
        }
    }

    /** A density that depends on x and z only, held per noise column of the chunk. */
    class FlatCache implements DensityFunction {
        final DensityFunction noiseFiller;
        final double[][] values;

        FlatCache(DensityFunction noiseFiller, double[][] values) {
            this.noiseFiller = noiseFiller;
            this.values = values;
        }

        public double compute(FunctionContext context) {
            return notImplemented();
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return noiseFiller.minValue();
        }

        public double maxValue() {
            return noiseFiller.maxValue();
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return notImplemented();
        }
    }
}
