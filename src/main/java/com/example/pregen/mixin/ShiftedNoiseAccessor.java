package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Marks DensityFunctions$ShiftedNoise, so code outside its package can test for it. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise")
public interface ShiftedNoiseAccessor {
}
