/*
 * Mixin accessor applied by class name to NoiseChunk's CacheAllInCell; casting an instance to it
 * reads its private noiseFiller density function.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@code noiseFiller} of {@code NoiseChunk.CacheAllInCell}. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell")
public interface CacheAllInCellAccessor {
    @Accessor("noiseFiller")
    DensityFunction pregen$getNoiseFiller();
}
