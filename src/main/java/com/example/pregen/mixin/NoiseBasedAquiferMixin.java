package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.AquiferCenterCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Finds the three nearest aquifer centers through an {@link AquiferCenterCache} instead of
 * repeated full passes, and answers points above all nearby fluid with air while filling.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.Aquifer$NoiseBasedAquifer")
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {
    @Shadow
    @Final
    private Aquifer.FluidPicker globalFluidPicker;

    @Shadow
    @Final
    private PositionalRandomFactory positionalRandomFactory;

    @Shadow
    @Final
    private long[] aquiferLocationCache;

    @Shadow
    private boolean shouldScheduleFluidUpdate;

    @Shadow
    @Final
    private static double FLOWING_UPDATE_SIMULARITY;

    @Shadow
    private int getIndex(int x, int y, int z) {
        throw new AssertionError();
    }

    @Shadow
    private Aquifer.FluidStatus getAquiferStatus(long packedAquiferPos) {
        throw new AssertionError();
    }

    @Shadow
    private double calculatePressure(
            DensityFunction.FunctionContext functionContext,
            MutableDouble mutableDouble,
            Aquifer.FluidStatus fluidStatus1,
            Aquifer.FluidStatus fluidStatus2
    ) {
        throw new AssertionError();
    }

    @Unique
    private AquiferCenterCache pregen$centers;

    /** 0 = not yet classified, 1 = NoiseBasedChunkGenerator lambda picker, 2 = any other picker. */
    @Unique
    private int pregen$pickerKind;

    /**
     * Returns {@code true} only if the global fluid picker yields no lava anywhere in the box and
     * the four corner columns of the box lie above all nearby aquifer fluid at every y. If the
     * picker only depends on y, the lava scan checks a single column per y.
     */
    @Override
    public boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int width, int height) {
        // Bounds are inclusive, and x and z share width. For example, minX 0 with width 4 gives
        // maxX 3.
        int maxX = minX + width - 1;
        int maxY = minY + height - 1;
        int maxZ = minZ + width - 1;
        // Lava anywhere in the box rules the shortcut out, because computeSubstance answers lava
        // there whatever the density.
        boolean yOnly = pregen$pickerReadsOnlyY();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (this.globalFluidPicker.computeFluid(x, y, z).at(y).is(Blocks.LAVA)) {
                        return false;
                    }
                    // With a y-only picker, one column per y is enough: both breaks leave after
                    // the first z and the first x.
                    if (yOnly) {
                        break;
                    }
                }
                if (yOnly) {
                    break;
                }
            }
        }
        // The cache is built lazily and shared with computeSubstance.
        if (this.pregen$centers == null) {
            this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }
        // Only the four corner columns are tested, never the interior.
        for (int y = minY; y <= maxY; y++) {
            if (!this.pregen$centers.isAboveAllFluid(minX, y, minZ)
                || !this.pregen$centers.isAboveAllFluid(maxX, y, minZ)
                || !this.pregen$centers.isAboveAllFluid(minX, y, maxZ)
                || !this.pregen$centers.isAboveAllFluid(maxX, y, maxZ)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enables the cached path only for aquifers created during terrain generation, and only when
     * the compatibility check allows it.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$enableForTerrainWorker(CallbackInfo ci) {
        // This is decided once at construction; aquifers built outside terrain generation keep the
        // vanilla body for their whole life.
        this.pregen$optimized = TerrainGenerationContext.isActive()
            && WorldgenCompat.aquiferOptimizationAllowed();
    }

    /** Packed position of the aquifer center for a grid cell, computed once and cached. */
    @Unique
    private long pregen$location(int x, int y, int z) {
        int index = this.getIndex(x, y, z);
        long location = this.aquiferLocationCache[index];
        // Long.MAX_VALUE marks an unfilled slot. The nextInt calls run in x, y, z order, so
        // reordering them moves every center. For example, cell x 2 places the center between
        // blocks 32 and 41, and a y cell spans 12 with an offset of 0 to 8.
        if (location == Long.MAX_VALUE) {
            RandomSource randomSource = this.positionalRandomFactory.at(x, y, z);
            location = BlockPos.asLong(
                x * 16 + randomSource.nextInt(10),
                y * 12 + randomSource.nextInt(9),
                z * 16 + randomSource.nextInt(10)
            );
            this.aquiferLocationCache[index] = location;
        }

        return location;
    }

    /** Private fluid level of this aquifer center. */
    @Unique
    private int pregen$fluidLevel(long centerPosition) {
        return ((FluidStatusAccessor) (Object) this.getAquiferStatus(centerPosition)).pregen$getFluidLevel();
    }

    /** Similarity between two center distances. */
    @Unique
    private static double pregen$similarity(int fromDistance, int toDistance) {
        // For example, distances 100 and 110 give 1 - 10/25 = 0.6; a gap of 25 or more gives 0 or
        // less.
        return 1.0 - Math.abs(toDistance - fromDistance) / 25.0;
    }

    /**
     * Whether the global fluid picker is a {@code NoiseBasedChunkGenerator$$Lambda}, which is
     * trusted to depend only on y; any other picker gets the full per-voxel lava scan. The result
     * is classified once and cached.
     */
    @Unique
    private boolean pregen$pickerReadsOnlyY() {
        if (this.pregen$pickerKind == 0) {
            // Pickers of any other class, including other lambdas, get the per-voxel scan.
            String lambdaPrefix = NoiseBasedChunkGenerator.class.getName() + "$$Lambda";
            // The field never returns to 0 after the first call.
            this.pregen$pickerKind = this.globalFluidPicker.getClass().getName().startsWith(lambdaPrefix) ? 1 : 2;
        }
        return this.pregen$pickerKind == 1;
    }

    @Unique
    private boolean pregen$optimized;

    /**
     * While filling, points above all nearby fluid are answered with air; the most recent such
     * point is replayed with its real density in {@link #pregen$endFill}.
     */
    @Unique
    private boolean pregen$filling = true;

    /**
     * This is cleared at the start of every optimized computeSubstance call, so it reflects only
     * the latest query.
     */
    @Unique
    private boolean pregen$flagGuessed;

    @Unique
    private int pregen$guessX;

    @Unique
    private int pregen$guessY;

    @Unique
    private int pregen$guessZ;

    @Unique
    private double pregen$guessDensity;

    /**
     * When pregen$optimized is false, nothing is set and the vanilla body runs.
     */
    @Inject(method = "computeSubstance", at = @At("HEAD"), cancellable = true)
    private void pregen$computeWithCachedCenters(
            DensityFunction.FunctionContext functionContext,
            double density,
            CallbackInfoReturnable<BlockState> cir
    ) {
        if (!this.pregen$optimized) {
            return;
        }

        int x = functionContext.blockX();
        int y = functionContext.blockY();
        int z = functionContext.blockZ();

        // Positive density is solid.
        this.pregen$flagGuessed = false;
        if (density > 0.0) {
            this.shouldScheduleFluidUpdate = false;
            // Every solid answer here is a null state with no fluid update scheduled.
            cir.setReturnValue(null);
            return;
        }

        // Global lava is checked before the air shortcut.
        Aquifer.FluidStatus globalFluidStatus = this.globalFluidPicker.computeFluid(x, y, z);
        // Lava takes precedence over every aquifer test below, so a lava point is never recorded
        // as guessed air.
        if (globalFluidStatus.at(y).is(Blocks.LAVA)) {
            this.shouldScheduleFluidUpdate = false;
            cir.setReturnValue(Blocks.LAVA.defaultBlockState());
            return;
        }

        if (this.pregen$centers == null) {
            this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        }
        AquiferCenterCache centers = this.pregen$centers;

        // Above all nearby fluid while filling: answer air and remember the point for replay.
        if (this.pregen$filling && centers.isAboveAllFluid(x, y, z)) {
            // Only the latest guess is kept; an earlier guessed point is overwritten and not
            // replayed.
            this.pregen$flagGuessed = true;
            this.pregen$guessX = x;
            this.pregen$guessY = y;
            this.pregen$guessZ = z;
            this.pregen$guessDensity = density;
            this.shouldScheduleFluidUpdate = true;
            cir.setReturnValue(Blocks.AIR.defaultBlockState());
            return;
        }

        // findNearest fills the three positions and distances used by every lookup below.
        centers.findNearest(x, y, z);
        Aquifer.FluidStatus firstStatus = this.getAquiferStatus(centers.firstPosition);
        double firstSimilarity = pregen$similarity(centers.firstDistance, centers.secondDistance);
        BlockState stateAtY = firstStatus.at(y);

        // At similarity 0 or less the nearest center dominates, so its fluid at y is returned
        // without any pressure check.
        if (firstSimilarity <= 0.0) {
            this.shouldScheduleFluidUpdate = firstSimilarity >= FLOWING_UPDATE_SIMULARITY;
            cir.setReturnValue(stateAtY);
            return;
        }

        // Water directly above global lava keeps its state and schedules a fluid update.
        if (stateAtY.is(Blocks.WATER)
            && this.globalFluidPicker.computeFluid(x, y - 1, z).at(y - 1).is(Blocks.LAVA)) {
            this.shouldScheduleFluidUpdate = true;
            cir.setReturnValue(stateAtY);
            return;
        }

        // The pair pressures share one barrier value and are checked in order.
        MutableDouble barrier = new MutableDouble(Double.NaN);
        Aquifer.FluidStatus secondStatus = this.getAquiferStatus(centers.secondPosition);
        double firstSecondPressure = firstSimilarity * this.calculatePressure(
            functionContext,
            barrier,
            firstStatus,
            secondStatus
        );
        // Any pair that pushes density above 0 makes the point solid, and the remaining pairs are
        // skipped.
        if (density + firstSecondPressure > 0.0) {
            this.shouldScheduleFluidUpdate = false;
            cir.setReturnValue(null);
            return;
        }

        Aquifer.FluidStatus thirdStatus = this.getAquiferStatus(centers.thirdPosition);
        double firstThirdSimilarity = pregen$similarity(centers.firstDistance, centers.thirdDistance);
        // A pair whose similarity is 0 or less adds nothing and is not evaluated.
        if (firstThirdSimilarity > 0.0) {
            double firstThirdPressure = firstSimilarity * firstThirdSimilarity * calculatePressure(
                functionContext,
                barrier,
                firstStatus,
                thirdStatus
            );
            if (density + firstThirdPressure > 0.0) {
                this.shouldScheduleFluidUpdate = false;
                cir.setReturnValue(null);
                return;
            }
        }

        double secondThirdSimilarity = pregen$similarity(centers.secondDistance, centers.thirdDistance);
        if (secondThirdSimilarity > 0.0) {
            double secondThirdPressure = firstSimilarity * secondThirdSimilarity * calculatePressure(
                functionContext,
                barrier,
                secondStatus,
                thirdStatus
            );
            if (density + secondThirdPressure > 0.0) {
                this.shouldScheduleFluidUpdate = false;
                cir.setReturnValue(null);
                return;
            }
        }

        // No pair made the point solid, so the nearest center's fluid at y is used and an update
        // scheduled.
        this.shouldScheduleFluidUpdate = true;
        cir.setReturnValue(stateAtY);
    }

    /**
     * Ends the fill. If the last query was answered with guessed air, it is replayed through
     * {@code computeSubstance} with its real density.
     */
    @Override
    public void pregen$endFill() {
        // This runs at most once per aquifer: filling becomes false and later calls return
        // immediately.
        if (!this.pregen$optimized || !this.pregen$filling) {
            return;
        }
        this.pregen$filling = false;
        if (this.pregen$flagGuessed) {
            // The replay comes after filling is cleared, so computeSubstance takes the full path
            // instead of answering air again. The returned state is discarded; only the call's
            // side effects on this aquifer remain.
            DensityFunction.SinglePointContext guessedPoint = new DensityFunction.SinglePointContext(
                this.pregen$guessX,
                this.pregen$guessY,
                this.pregen$guessZ
            );
            ((Aquifer) (Object) this).computeSubstance(guessedPoint, this.pregen$guessDensity);
        }
    }
}
