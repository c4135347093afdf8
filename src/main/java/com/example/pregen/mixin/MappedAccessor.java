/*
 * Mixin accessor applied by class name to Mapped; casting a Mapped instance to it returns the
 * density function it transforms.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the input of {@code DensityFunctions$Mapped}. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Mapped")
public interface MappedAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
