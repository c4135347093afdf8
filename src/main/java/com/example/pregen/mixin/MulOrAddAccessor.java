/*
 * Mixin accessor applied by class name to MulOrAdd, exposing its density input and its constant
 * operand.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the input and constant argument of DensityFunctions$MulOrAdd. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$MulOrAdd")
public interface MulOrAddAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();

    /**
     * Returns a plain double, the constant operand, not a density function.
     */
    @Accessor("argument")
    double pregen$getArgument();
}
