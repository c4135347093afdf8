/*
 * Mixin accessor applied by class name to BlendDensity; casting an instance to it reads the
 * wrapped density function without evaluating it.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the single input of DensityFunctions$BlendDensity. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$BlendDensity")
public interface BlendDensityAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
