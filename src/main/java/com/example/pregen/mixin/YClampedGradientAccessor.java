/*
 * Mixin adds these accessor methods to the gradient class when it loads, so code can cast a
 * gradient instance to this interface and read its private fields.
 */
package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the y range and end values of DensityFunctions$YClampedGradient. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$YClampedGradient")
public interface YClampedGradientAccessor {
    /**
     * The gradient equals fromValue at or below fromY and toValue at or above toY, and is linear
     * in between.
     */
    @Accessor("fromY")
    int pregen$getFromY();

    @Accessor("toY")
    int pregen$getToY();

    @Accessor("fromValue")
    double pregen$getFromValue();

    @Accessor("toValue")
    double pregen$getToValue();
}
