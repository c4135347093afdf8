package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.QuartPos;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseChunk}: samples a chunk's density at cell corners and interpolates it
 * block by block. The final density is wrapped once: {@link DensityFunctions.Marker}s become this chunk's
 * {@link NoiseInterpolator}s (corner values of two x planes of cells in {@code slice0}/{@code slice1}, indexed
 * {@code [z][y]}), {@link FlatCache}s (one value per noise column) and {@link CacheAllInCell}s (each block's value
 * computed once per selected cell; the last cache holds {@code add(finalDensity, beardifier)}), and the beardifier
 * marker becomes {@link #beardifier}. The block rule is a {@link MaterialRuleList} of the aquifer and, if enabled,
 * the ore veins.
 *
 * <p>A fill runs {@link #initializeForFirstCellX}; per cell column x {@link #advanceCellX}, per cell
 * {@link #selectCellYZ}, per block {@link #updateForY}, {@link #updateForX},
 * {@link #updateForZ} and {@link #getInterpolatedState}; then {@link #swapSlices}; finally
 * {@link #stopInterpolation}. One noise chunk belongs to one chunk and one thread at a time. Not final: the mod
 * casts it to a mixin interface. Plain; written from Ultra Fast Pregen's calls.
 */
public class NoiseChunk implements DensityFunction.FunctionContext, DensityFunction.ContextProvider {
    /** Cell size in blocks, horizontally and vertically. */
    public static final int CELL_WIDTH = 4;
    public static final int CELL_HEIGHT = 8;
    private static final KeyDispatchDataCodec<DensityFunction> INTERPOLATED = DensityFunctions.codec("interpolated");
    private static final KeyDispatchDataCodec<DensityFunction> FLAT_CACHE = DensityFunctions.codec("flat_cache");
    private static final KeyDispatchDataCodec<DensityFunction> CACHE_ALL_IN_CELL =
            DensityFunctions.codec("cache_all_in_cell");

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
    private final int cellCountY;
    /** The lowest cell's y, in cells. */
    private final int cellNoiseMinY;
    /** The first noise (quart) coordinates of the chunk. */
    final int firstNoiseX;
    final int firstNoiseZ;
    private final int firstBlockX;
    private final int firstBlockZ;
    /** Counts of interpolated blocks and of cell array updates (two per selected cell: corners, cell caches). */
    long interpolationCounter;
    long arrayInterpolationCounter;

    private boolean interpolating;
    private boolean fillingSlice;
    /** Serial number of the selected cell, which the cell caches' values belong to. */
    private int cellSerial;
    private int cellStartBlockX;
    private int cellStartBlockY;
    private int cellStartBlockZ;
    /** The current position: of the block being filled, or of the corner or in-cell block being sampled. */
    private int blockX;
    private int blockY;
    private int blockZ;

    /**
     * The noise chunk of the chunk at {@code chunkPos}, for cells {@code cellNoiseMinY .. cellNoiseMinY +
     * cellCountY - 1}, with its aquifer and (if the settings enable them) ore veins.
     */
    public NoiseChunk(ChunkPos chunkPos, int cellNoiseMinY, int cellCountY, RandomState random,
            NoiseGeneratorSettings settings, DensityFunctions.BeardifierOrMarker beardifier, Blender blender,
            Aquifer.FluidPicker globalFluidPicker) {
        // Cell sizes are fixed at 4 and 8 here, unlike the game, which takes them from the noise
        // settings.
        this.cellWidth = CELL_WIDTH;
        this.cellHeight = CELL_HEIGHT;
        this.cellCountXZ = 16 / CELL_WIDTH;
        this.cellCountY = cellCountY;
        this.cellNoiseMinY = cellNoiseMinY;
        this.firstBlockX = chunkPos.getMinBlockX();
        this.firstBlockZ = chunkPos.getMinBlockZ();
        this.firstNoiseX = QuartPos.fromBlock(firstBlockX);
        this.firstNoiseZ = QuartPos.fromBlock(firstBlockZ);
        this.beardifier = beardifier;
        // The blender is stored but never read, unlike the game, which blends densities with it.
        this.blender = blender;
        NoiseRouter router = random.router();
        int minY = cellNoiseMinY * CELL_HEIGHT;
        this.aquifer = new Aquifer.NoiseBasedAquifer(chunkPos, router, random.aquiferRandom(), minY,
                cellCountY * CELL_HEIGHT, settings.seaLevel(), globalFluidPicker, settings.aquifersEnabled());
        BlockStateFiller veins = settings.oreVeinsEnabled()
                ? OreVeinifier.create(router.veinToggle().mapAll(this::wrap), router.veinRidged().mapAll(this::wrap),
                        router.veinGap().mapAll(this::wrap), random.oreRandom())
                : null;
        // Wrapped last, so that its cell cache is the last one.
        DensityFunction density = DensityFunctions.cacheAllInCell(
                DensityFunctions.add(router.finalDensity(), DensityFunctions.BeardifierMarker.INSTANCE))
                .mapAll(this::wrap);
        BlockStateFiller fluids = context -> aquifer.computeSubstance(context, density.compute(context));
        this.blockStateRule = new MaterialRuleList(veins == null ? List.of(fluids) : List.of(fluids, veins));
    }

    public Aquifer aquifer() {
        return aquifer;
    }

    public int blockX() {
        return blockX;
    }

    public int blockY() {
        return blockY;
    }

    public int blockZ() {
        return blockZ;
    }

    /** While filling slices: the corner at cell y {@code index} of the current corner column. */
    public DensityFunction.FunctionContext forIndex(int index) {
        blockY = (cellNoiseMinY + index) * cellHeight;
        return this;
    }

    public void fillAllDirectly(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; i++) {
            values[i] = function.compute(forIndex(i));
        }
    }

    /** Samples the corners of the first x plane of cells into {@code slice0}. */
    public void initializeForFirstCellX() {
        fillSlice(true, firstBlockX);
        interpolating = true;
    }

    /** Samples the corners of the x plane after cell column {@code cellX} into {@code slice1}. */
    public void advanceCellX(int cellX) {
        fillSlice(false, firstBlockX + (cellX + 1) * cellWidth);
        cellStartBlockX = firstBlockX + cellX * cellWidth;
    }

    private void fillSlice(boolean first, int x) {
        fillingSlice = true;
        blockX = x;
        for (int z = 0; z <= cellCountXZ; z++) {
            blockZ = firstBlockZ + z * cellWidth;
            for (NoiseInterpolator interpolator : interpolators) {
                interpolator.noiseFiller.fillArray((first ? interpolator.slice0 : interpolator.slice1)[z], this);
            }
        }
        fillingSlice = false;
    }

    /** Selects the cell at relative cell y {@code cellY} and cell z {@code cellZ}; the cell caches start empty. */
    public void selectCellYZ(int cellY, int cellZ) {
        cellStartBlockY = (cellNoiseMinY + cellY) * cellHeight;
        cellStartBlockZ = firstBlockZ + cellZ * cellWidth;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.selectCellYZ(cellY, cellZ);
        }
        // Cell caches fill lazily here, each block on first use; the game fills every block of
        // every cell cache when the cell is selected.
        cellSerial++;
        arrayInterpolationCounter += 2;
    }

    public void updateForY(int blockY, double fractionY) {
        this.blockY = blockY;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForY(fractionY);
        }
    }

    public void updateForX(int blockX, double fractionX) {
        this.blockX = blockX;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForX(fractionX);
        }
    }

    public void updateForZ(int blockZ, double fractionZ) {
        this.blockZ = blockZ;
        for (NoiseInterpolator interpolator : interpolators) {
            interpolator.updateForZ(fractionZ);
        }
        interpolationCounter++;
    }

    public void swapSlices() {
        for (NoiseInterpolator interpolator : interpolators) {
            double[][] swap = interpolator.slice0;
            interpolator.slice0 = interpolator.slice1;
            interpolator.slice1 = swap;
        }
    }

    /** Ends the fill: the wrapped functions compute directly again. */
    public void stopInterpolation() {
        interpolating = false;
    }

    /** {@code function} as this chunk computes it, wrapped once per function. */
    protected DensityFunction wrap(DensityFunction function) {
        return wrapped.computeIfAbsent(function, this::wrapNew);
    }

    /** Markers become this chunk's caches and interpolators, the beardifier marker its beardifier. */
    private DensityFunction wrapNew(DensityFunction function) {
        DensityFunction result = function;
        if (function == DensityFunctions.BeardifierMarker.INSTANCE) {
            result = beardifier;
        } else if (function instanceof DensityFunctions.Marker marker) {
            result = switch (marker.type()) {
                case INTERPOLATED -> new NoiseInterpolator(marker.wrapped());
                case FLAT_CACHE -> new FlatCache(marker.wrapped());
                case CACHE_ALL_IN_CELL -> new CacheAllInCell(marker.wrapped());
            };
        }
        return result;
    }

    /** The block at the current position; {@code null} means the default block. */
    protected BlockState getInterpolatedState() {
        return blockStateRule.calculate(this);
    }

    /** Whether {@code context} is this chunk at a block of the fill (not while sampling corners). */
    private boolean interpolatingAt(DensityFunction.FunctionContext context) {
        return context == this && interpolating && !fillingSlice;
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
        private double c000;
        private double c001;
        private double c010;
        private double c011;
        private double c100;
        private double c101;
        private double c110;
        private double c111;
        private double x0z0;
        private double x0z1;
        private double x1z0;
        private double x1z1;
        private double z0;
        private double z1;
        private double value;

        NoiseInterpolator(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            this.slice0 = new double[cellCountXZ + 1][cellCountY + 1];
            this.slice1 = new double[cellCountXZ + 1][cellCountY + 1];
            interpolators.add(this);
        }

        /** Takes the eight corners (named x, y, z) of a cell from the slices. */
        void selectCellYZ(int y, int z) {
            c000 = slice0[z][y];
            c001 = slice0[z + 1][y];
            c010 = slice0[z][y + 1];
            c011 = slice0[z + 1][y + 1];
            c100 = slice1[z][y];
            c101 = slice1[z + 1][y];
            c110 = slice1[z][y + 1];
            c111 = slice1[z + 1][y + 1];
        }

        void updateForY(double t) {
            x0z0 = Mth.lerp(t, c000, c010);
            x0z1 = Mth.lerp(t, c001, c011);
            x1z0 = Mth.lerp(t, c100, c110);
            x1z1 = Mth.lerp(t, c101, c111);
        }

        void updateForX(double t) {
            z0 = Mth.lerp(t, x0z0, x1z0);
            z1 = Mth.lerp(t, x0z1, x1z1);
        }

        void updateForZ(double t) {
            value = Mth.lerp(t, z0, z1);
        }

        public double compute(FunctionContext context) {
            // With this chunk as the context outside the fill, this computes directly, unlike the
            // game, which throws there.
            return interpolatingAt(context) ? value : noiseFiller.compute(context);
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
            return INTERPOLATED;
        }
    }

    /** A density computed at most once for every block of the current cell. */
    class CacheAllInCell implements DensityFunction {
        final DensityFunction noiseFiller;
        /** Per block of the cell, in fill order (y from the top, then x, then z): the value, and its cell. */
        final double[] values = new double[cellWidth * cellWidth * cellHeight];
        private final int[] valueCell = new int[values.length];

        CacheAllInCell(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            cellCaches.add(this);
        }

        public double compute(FunctionContext context) {
            // Outside the fill this also computes directly for this chunk, where the game throws.
            if (interpolatingAt(context) && cellSerial != 0) {
                int x = blockX - cellStartBlockX;
                int y = blockY - cellStartBlockY;
                int z = blockZ - cellStartBlockZ;
                if (x >= 0 && x < cellWidth && y >= 0 && y < cellHeight && z >= 0 && z < cellWidth) {
                    int index = ((cellHeight - 1 - y) * cellWidth + x) * cellWidth + z;
                    if (valueCell[index] != cellSerial) {
                        values[index] = noiseFiller.compute(context);
                        valueCell[index] = cellSerial;
                    }
                    return values[index];
                }
            }
            return noiseFiller.compute(context);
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
            return CACHE_ALL_IN_CELL;
        }
    }

    /**
     * A density that depends on x and z only, held per noise column of the chunk (and the next one in x and z):
     * {@code values[x][z]} is its value at the column's first block.
     */
    class FlatCache implements DensityFunction {
        final DensityFunction noiseFiller;
        final double[][] values;

        FlatCache(DensityFunction noiseFiller) {
            this.noiseFiller = noiseFiller;
            int size = QuartPos.fromBlock(16) + 1;
            this.values = new double[size][size];
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    values[x][z] = noiseFiller.compute(new SinglePointContext(QuartPos.toBlock(firstNoiseX + x), 0,
                            QuartPos.toBlock(firstNoiseZ + z)));
                }
            }
        }

        public double compute(FunctionContext context) {
            int x = QuartPos.fromBlock(context.blockX()) - firstNoiseX;
            int z = QuartPos.fromBlock(context.blockZ()) - firstNoiseZ;
            return x >= 0 && z >= 0 && x < values.length && z < values.length
                    ? values[x][z] : noiseFiller.compute(context);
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
            return FLAT_CACHE;
        }
    }
}
