package net.minecraft.world.level.levelgen;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.apache.commons.lang3.mutable.MutableDouble;

/**
 * Stand-in for Minecraft 1.21.1's {@code Aquifer}: what fills the open space of the terrain (air, water, lava).
 * Plain; written from Ultra Fast Pregen's calls.
 */
public interface Aquifer {
    /** The block at a point of the given density; {@code null} means the solid default block. */
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    /** Whether the last substance computed needs a fluid update. */
    boolean shouldScheduleFluidUpdate();

    /** The world's fluid outside aquifers, by position. */
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid that fills everything below its level. */
    final class FluidStatus {
        final int fluidLevel;
        final BlockState fluidType;

        public FluidStatus(int fluidLevel, BlockState fluidType) {
            this.fluidLevel = fluidLevel;
            this.fluidType = fluidType;
        }

        /** The fluid below the level, air at and above it. */
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }

    /**
     * Aquifers around centres on a grid of 16 x 12 x 16 blocks. Grid cell (gx, gy, gz) has its centre at
     * {@code (16 gx + r.nextInt(10), 12 gy + r.nextInt(9), 16 gz + r.nextInt(10))}, {@code r} the positional random
     * at (gx, gy, gz), cached in {@link #aquiferLocationCache}. The grid covers x from {@code floorDiv(minX - 5, 16)}
     * to {@code floorDiv(maxX - 5, 16) + 1} (three cells per chunk), z alike, and y from {@code floorDiv(minY + 1,
     * 12) - 1} to {@code floorDiv(maxY + 1, 12) + 1}.
     *
     * <p>{@link #computeSubstance} at (x, y, z) with density {@code d}: positive {@code d} is solid ({@code null}).
     * Else global lava wins. Else the three nearest centres are taken from the 2 x 3 x 2 cells gx in
     * {@code floorDiv(x - 5, 16) + {0, 1}}, gy in {@code floorDiv(y + 1, 12) + {-1, 0, 1}}, gz in
     * {@code floorDiv(z - 5, 16) + {0, 1}}, visited gx outermost, then gy, then gz, each ascending, by squared
     * distance; a candidate displaces a kept one only if strictly nearer, so on ties the earlier visited stays
     * ahead. Similarity of two distances is {@code 1 - |b - a| / 25}. The nearest centre's fluid at y is the
     * answer, unless the pressures towards the second and third centres (as {@code NoiseBasedAquiferMixin} checks
     * them, in that order) make the point solid. Pressure is 0 at or above both centres' fluid levels, so a point
     * at or above the levels of all 12 centres of its window is air wherever its density is not positive.
     */
    class NoiseBasedAquifer implements Aquifer {
        /** Centre similarity at or above which a boundary point still schedules a fluid update. */
        private static final double FLOWING_UPDATE_SIMULARITY = -0.2;
        /** Centres this far below the estimated surface (or deeper) get their own fluid level. */
        private static final int SURFACE_MARGIN = 12;

        private final FluidPicker globalFluidPicker;
        private final PositionalRandomFactory positionalRandomFactory;
        /** Packed centre position per grid cell, {@code Long.MAX_VALUE} until computed. */
        private final long[] aquiferLocationCache;
        /** Fluid per grid cell's centre, null until computed. */
        private final FluidStatus[] aquiferCache;
        private final int minGridX;
        private final int minGridY;
        private final int minGridZ;
        private final int gridSizeX;
        private final int gridSizeY;
        private final int gridSizeZ;
        private final NoiseRouter router;
        private final int minY;
        private final int seaLevel;
        private final boolean enabled;
        private boolean shouldScheduleFluidUpdate;
        /** The last search window (its first grid cell) and its 12 centres in visiting order, packed and x, y, z. */
        private int windowX = Integer.MIN_VALUE;
        private int windowY;
        private int windowZ;
        private final long[] window = new long[12];
        private final int[] windowCoords = new int[36];

        /**
         * The aquifer of one chunk's blocks from {@code minY} up {@code height} blocks; when not
         * {@code enabled}, every centre holds the global fluid.
         */
        public NoiseBasedAquifer(ChunkPos chunkPos, NoiseRouter router, PositionalRandomFactory positionalRandomFactory,
                int minY, int height, int seaLevel, FluidPicker globalFluidPicker, boolean enabled) {
            this.globalFluidPicker = globalFluidPicker;
            this.positionalRandomFactory = positionalRandomFactory;
            this.router = router;
            this.minY = minY;
            this.seaLevel = seaLevel;
            this.enabled = enabled;
            minGridX = Math.floorDiv(chunkPos.getMinBlockX() - 5, 16);
            minGridZ = Math.floorDiv(chunkPos.getMinBlockZ() - 5, 16);
            minGridY = Math.floorDiv(minY + 1, 12) - 1;
            gridSizeX = Math.floorDiv(chunkPos.getMaxBlockX() - 5, 16) + 2 - minGridX;
            gridSizeZ = Math.floorDiv(chunkPos.getMaxBlockZ() - 5, 16) + 2 - minGridZ;
            gridSizeY = Math.floorDiv(minY + height, 12) + 2 - minGridY;
            aquiferLocationCache = new long[gridSizeX * gridSizeY * gridSizeZ];
            aquiferCache = new FluidStatus[aquiferLocationCache.length];
            Arrays.fill(aquiferLocationCache, Long.MAX_VALUE);
        }

        /** Index of a grid cell in {@link #aquiferLocationCache}. */
        private int getIndex(int x, int y, int z) {
            return ((y - minGridY) * gridSizeZ + z - minGridZ) * gridSizeX + x - minGridX;
        }

        /** The packed centre of a grid cell. */
        private long location(int x, int y, int z) {
            int index = getIndex(x, y, z);
            long location = aquiferLocationCache[index];
            if (location == Long.MAX_VALUE) {
                RandomSource random = positionalRandomFactory.at(x, y, z);
                location = BlockPos.asLong(x * 16 + random.nextInt(10), y * 12 + random.nextInt(9),
                        z * 16 + random.nextInt(10));
                aquiferLocationCache[index] = location;
            }
            return location;
        }

        /** The fluid of the aquifer centred at a packed position (a centre of this grid or beyond). */
        private FluidStatus getAquiferStatus(long packedPos) {
            int x = (int) (packedPos >> 38);
            int y = (int) (packedPos << 52 >> 52);
            int z = (int) (packedPos << 26 >> 38);
            int gx = Math.floorDiv(x, 16) - minGridX;
            int gy = Math.floorDiv(y, 12) - minGridY;
            int gz = Math.floorDiv(z, 16) - minGridZ;
            // Minecraft indexes the cache with no range check; this stub computes a centre outside
            // the grid each time, uncached.
            boolean inGrid = gx >= 0 && gy >= 0 && gz >= 0 && gx < gridSizeX && gy < gridSizeY && gz < gridSizeZ;
            int index = inGrid ? (gy * gridSizeZ + gz) * gridSizeX + gx : -1;
            FluidStatus status = inGrid ? aquiferCache[index] : null;
            if (status == null) {
                status = computeFluid(x, y, z);
                if (inGrid) {
                    aquiferCache[index] = status;
                }
            }
            return status;
        }

        /**
         * A centre near or above the estimated surface holds the global fluid; a deeper one is dry where the fluid
         * level noise is low, else holds water (lava where deep and the lava noise is high) up to a level near
         * its own height.
         */
        private FluidStatus computeFluid(int x, int y, int z) {
            // Minecraft decides a centre's fluid differently, sampling the surface at several
            // chunks around it and using floodedness, spread and lava noise; this stub's simpler
            // rule gives other fluids and levels.
            FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
            if (!enabled) {
                return global;
            }
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x, y, z);
            int surface = (int) Math.floor(router.preliminarySurfaceLevel().compute(at));
            if (y >= Math.min(surface, seaLevel) - SURFACE_MARGIN) {
                return global;
            }
            double level = router.fluidLevelNoise().compute(at);
            if (level < 0.05) {
                return new FluidStatus(minY - 1, Blocks.WATER.defaultBlockState());
            }
            int fluidLevel = Math.min(y + (int) Math.floor(level * 16.0), surface - SURFACE_MARGIN);
            boolean lava = y < -16 && router.lavaNoise().compute(at) > 0.15;
            return new FluidStatus(fluidLevel, (lava ? Blocks.LAVA : Blocks.WATER).defaultBlockState());
        }

        /**
         * The pressure at a point between the aquifers of two centres: 4 between water and lava; between the two
         * fluid levels (where one side is fluid, the other air) 3 plus the barrier noise, which {@code barrier}
         * caches for the point; 0 otherwise.
         */
        private double calculatePressure(DensityFunction.FunctionContext context, MutableDouble barrier,
                FluidStatus first, FluidStatus second) {
            // Minecraft's pressure is 2 between water and lava, and otherwise a gradient of the
            // point's height against the mean of the two fluid levels plus barrier noise, so it is
            // not 0 outside the band between the levels; this stub's values differ.
            int y = context.blockY();
            BlockState a = first.at(y);
            BlockState b = second.at(y);
            if (a.is(Blocks.LAVA) && b.is(Blocks.WATER) || a.is(Blocks.WATER) && b.is(Blocks.LAVA)) {
                return 4.0;
            }
            if (y < Math.min(first.fluidLevel, second.fluidLevel) || y >= Math.max(first.fluidLevel,
                    second.fluidLevel)) {
                return 0.0;
            }
            if (Double.isNaN(barrier.getValue())) {
                barrier.setValue(router.barrierNoise().compute(context));
            }
            return 3.0 + barrier.getValue();
        }

        /** The centres of the 2 x 3 x 2 cells from (gridX, gridY, gridZ), gx outermost, then gy, then gz. */
        private void fillWindow(int gridX, int gridY, int gridZ) {
            int i = 0;
            for (int gx = gridX; gx <= gridX + 1; gx++) {
                for (int gy = gridY; gy <= gridY + 2; gy++) {
                    for (int gz = gridZ; gz <= gridZ + 1; gz++) {
                        long centre = location(gx, gy, gz);
                        window[i] = centre;
                        windowCoords[3 * i] = (int) (centre >> 38);
                        windowCoords[3 * i + 1] = (int) (centre << 52 >> 52);
                        windowCoords[3 * i + 2] = (int) (centre << 26 >> 38);
                        i++;
                    }
                }
            }
            windowX = gridX;
            windowY = gridY;
            windowZ = gridZ;
        }

        private static double similarity(int first, int second) {
            return 1.0 - (double) Math.abs(second - first) / 25.0;
        }

        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            int x = context.blockX();
            int y = context.blockY();
            int z = context.blockZ();
            if (density > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
            if (global.at(y).is(Blocks.LAVA)) {
                shouldScheduleFluidUpdate = false;
                return Blocks.LAVA.defaultBlockState();
            }
            long nearest1 = 0L;
            long nearest2 = 0L;
            long nearest3 = 0L;
            int distance1 = Integer.MAX_VALUE;
            int distance2 = Integer.MAX_VALUE;
            int distance3 = Integer.MAX_VALUE;
            int gridX = Math.floorDiv(x - 5, 16);
            int gridY = Math.floorDiv(y + 1, 12) - 1;
            int gridZ = Math.floorDiv(z - 5, 16);
            if (gridX != windowX || gridY != windowY || gridZ != windowZ) {
                fillWindow(gridX, gridY, gridZ);
            }
            for (int i = 0; i < 12; i++) {
                int dx = windowCoords[3 * i] - x;
                int dy = windowCoords[3 * i + 1] - y;
                int dz = windowCoords[3 * i + 2] - z;
                int d = dx * dx + dy * dy + dz * dz;
                if (d < distance1) {
                    nearest3 = nearest2;
                    distance3 = distance2;
                    nearest2 = nearest1;
                    distance2 = distance1;
                    nearest1 = window[i];
                    distance1 = d;
                } else if (d < distance2) {
                    nearest3 = nearest2;
                    distance3 = distance2;
                    nearest2 = window[i];
                    distance2 = d;
                } else if (d < distance3) {
                    nearest3 = window[i];
                    distance3 = d;
                }
            }
            FluidStatus first = getAquiferStatus(nearest1);
            double similarity12 = similarity(distance1, distance2);
            BlockState state = first.at(y);
            if (similarity12 <= 0.0) {
                shouldScheduleFluidUpdate = similarity12 >= FLOWING_UPDATE_SIMULARITY;
                return state;
            }
            if (state.is(Blocks.WATER) && globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
                shouldScheduleFluidUpdate = true;
                return state;
            }
            MutableDouble barrier = new MutableDouble(Double.NaN);
            FluidStatus second = getAquiferStatus(nearest2);
            if (density + similarity12 * calculatePressure(context, barrier, first, second) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            FluidStatus third = getAquiferStatus(nearest3);
            double similarity13 = similarity(distance1, distance3);
            if (similarity13 > 0.0 && density
                    + similarity12 * similarity13 * calculatePressure(context, barrier, first, third) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            double similarity23 = similarity(distance2, distance3);
            if (similarity23 > 0.0 && density
                    + similarity12 * similarity23 * calculatePressure(context, barrier, second, third) > 0.0) {
                shouldScheduleFluidUpdate = false;
                return null;
            }
            shouldScheduleFluidUpdate = true;
            return state;
        }

        public boolean shouldScheduleFluidUpdate() {
            return shouldScheduleFluidUpdate;
        }
    }
}
