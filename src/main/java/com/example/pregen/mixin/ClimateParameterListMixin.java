package com.example.pregen.mixin;

import com.example.pregen.terrain.FlatClimateIndex;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.world.level.biome.Climate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes {@link Climate.ParameterList#findValue} to a {@link FlatClimateIndex} while terrain
 * generation is active. If the list cannot be flattened, {@link FlatClimateIndex#of} returns
 * {@code null} and this list latches back to the vanilla lookup.
 */
@Mixin(Climate.ParameterList.class)
public abstract class ClimateParameterListMixin {
    /** Flattened index, built lazily on first use. */
    @Unique
    private volatile FlatClimateIndex pregen$flatIndex;

    /** Latched when flattening was attempted and failed → stay on vanilla. */
    @Unique
    private volatile boolean pregen$flatIndexFailed;

    @Inject(method = "findValue", at = @At("HEAD"), cancellable = true)
    private void pregen$findValueFlat(Climate.TargetPoint target, CallbackInfoReturnable<Object> cir) {
        // After one failed flattening this list never retries; outside terrain generation the
        // vanilla lookup always answers.
        if (pregen$flatIndexFailed || !TerrainGenerationContext.isActive()) {
            return;
        }
        FlatClimateIndex index = pregen$flatIndex;
        if (index == null) {
            // Two threads can both build an index before either publishes; each uses its own, and
            // the later write is the one kept.
            index = FlatClimateIndex.of((Climate.ParameterList) (Object) this);
            if (index == null) {
                pregen$flatIndexFailed = true; // cannot be flattened → leave findValue vanilla
                return;
            }
            pregen$flatIndex = index; // volatile publish
        }
        // The result is typed Object because the list's value type is generic; it is returned
        // unchanged.
        Object result = index.findValue(target);
        if (result != null) {
            cir.setReturnValue(result);
        }
        // A null result falls through to the vanilla body.
    }
}
