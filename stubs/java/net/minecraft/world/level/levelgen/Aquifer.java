package net.minecraft.world.level.levelgen;

import java.util.Arrays;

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
     * Aquifers around centres on a grid of 16 x 12 x 16 blocks, with fluid levels and the pressure between
     * neighbouring centres. The grid covers one chunk and one cell around it.
     */
    class NoiseBasedAquifer implements Aquifer {
        /** Centre similarity at or above which a boundary point still schedules a fluid update. */
        private static final double FLOWING_UPDATE_SIMULARITY = -0.2;

        private final FluidPicker globalFluidPicker;
        private final PositionalRandomFactory positionalRandomFactory;
        /** Packed centre position per grid cell, {@code Long.MAX_VALUE} until computed. */
        private final long[] aquiferLocationCache;
        private final int minGridX;
        private final int minGridY;
        private final int minGridZ;
        private boolean shouldScheduleFluidUpdate;

        public NoiseBasedAquifer(ChunkPos chunkPos, int minY, int height,
                PositionalRandomFactory positionalRandomFactory, FluidPicker globalFluidPicker) {
            this.globalFluidPicker = globalFluidPicker;
            this.positionalRandomFactory = positionalRandomFactory;
            minGridX = chunkPos.x - 1;
            minGridZ = chunkPos.z - 1;
            minGridY = Math.floorDiv(minY, 12) - 1;
            int sizeY = Math.floorDiv(minY + height - 1, 12) + 2 - minGridY;
            aquiferLocationCache = new long[3 * sizeY * 3];
            Arrays.fill(aquiferLocationCache, Long.MAX_VALUE);
        }

        /** Index of a grid cell in {@link #aquiferLocationCache}. */
        private int getIndex(int x, int y, int z) {
            return ((y - minGridY) * 3 + z - minGridZ) * 3 + x - minGridX;
        }

        /** The fluid of the aquifer centred at a packed position. */
        private FluidStatus getAquiferStatus(long packedPos) {
            throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
        }

        /** The pressure at a point between the aquifers of two centres; {@code barrier} caches a barrier noise. */
        private double calculatePressure(DensityFunction.FunctionContext context, MutableDouble barrier,
                FluidStatus first, FluidStatus second) {
            throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
        }

        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
        }

        public boolean shouldScheduleFluidUpdate() {
            return shouldScheduleFluidUpdate;
        }
    }
}
