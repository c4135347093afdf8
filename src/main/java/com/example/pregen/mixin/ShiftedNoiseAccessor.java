package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Marks DensityFunctions$ShiftedNoise, so code outside its package can test for it, and exposes the fields its
 * value is computed from.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise")
public interface ShiftedNoiseAccessor {
    /**
     * The pregen$ prefix keeps these getters apart from the target's own members; each names the
     * field it reads.
     */
    @Accessor("shiftX")
    DensityFunction pregen$getShiftX();

    @Accessor("shiftY")
    DensityFunction pregen$getShiftY();

    @Accessor("shiftZ")
    DensityFunction pregen$getShiftZ();

    @Accessor("xzScale")
    double pregen$getXzScale();

    @Accessor("yScale")
    double pregen$getYScale();

    @Accessor("noise")
    DensityFunction.NoiseHolder pregen$getNoise();
}
