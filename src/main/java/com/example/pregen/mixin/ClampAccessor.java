/*
 * Mixin accessor applied by class name to Clamp; casting a Clamp instance to it returns the
 * density function it clamps.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the input of DensityFunctions$Clamp. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Clamp")
public interface ClampAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
