/*
 * Hooks NoiseChunk.wrapNew so that a shifted-noise density function can be swapped for a
 * ColumnCachedDensity wrapper. This happens only while a terrain generation context is active and
 * WorldgenCompat allows the fast fill. The wrapper receives the chunk's first block X and Z,
 * converted from quart coordinates.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin {
    @Shadow @Final int firstNoiseX;
    @Shadow @Final int firstNoiseZ;

    @Inject(method = "wrapNew", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(DensityFunction function,
            CallbackInfoReturnable<DensityFunction> ci) {
        DensityFunction result = ci.getReturnValue();
        // The instanceof test on the accessor interface matches shifted-noise functions, because
        // Mixin applies that interface to their class.
        if (!(result instanceof ShiftedNoiseAccessor)
                || !TerrainGenerationContext.isActive()
                || !WorldgenCompat.fastNoiseFillAllowed()) {
            return;
        }
        // QuartPos.toBlock multiplies by four, so a firstNoiseX of 8 gives block X 32.
        DensityFunction cached = ColumnCachedDensity.wrapIfColumnConstant(result,
                QuartPos.toBlock(this.firstNoiseX), QuartPos.toBlock(this.firstNoiseZ));
        // wrapIfColumnConstant returns the same instance when it declines to wrap, so the return
        // value changes only when a wrapper was built.
        if (cached != result) {
            ci.setReturnValue(cached);
        }
    }
}
