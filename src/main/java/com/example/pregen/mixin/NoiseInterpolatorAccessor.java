/*
 * Gives outside fill code the two interpolation slice arrays of a NoiseInterpolator; the getters
 * return the field references themselves.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NoiseChunk.NoiseInterpolator.class)
public interface NoiseInterpolatorAccessor {
    @Accessor("slice0") double[][] pregen$getSlice0();

    @Accessor("slice1") double[][] pregen$getSlice1();
}
