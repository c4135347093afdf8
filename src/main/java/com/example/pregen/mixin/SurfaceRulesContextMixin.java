/*
 * Lets one ReusableBiomeSupplier per SurfaceRules.Context stand in for the memoized biome supplier
 * that updateY builds on each call. The supplier is created in the constructor only if the feature
 * is enabled and a terrain context is active. Each updateY first resets it to the new block
 * position, then the redirected Suppliers.memoize call returns it. Without a supplier, the
 * redirect calls Suppliers.memoize as before. With require = 0, the mixin still applies when the
 * memoize call is absent from updateY.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 1500)
public abstract class SurfaceRulesContextMixin {
    @Shadow @Final private Function<BlockPos, Holder<Biome>> biomeGetter;
    @Shadow @Final BlockPos.MutableBlockPos pos;
    /**
     * Stays null for the context's whole life if the feature was off or no terrain context was
     * active at construction.
     */
    @Unique private ReusableBiomeSupplier pregen$biome;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$createSupplier(CallbackInfo ci) {
        if (ReusableBiomeSupplier.enabled && TerrainGenerationContext.isActive()) {
            this.pregen$biome = new ReusableBiomeSupplier(this.biomeGetter, this.pos);
        }
    }

    /**
     * Runs at HEAD, before the memoize call inside updateY, so the redirect hands out a supplier
     * already pointing at the new position.
     */
    @Inject(method = "updateY", at = @At("HEAD"))
    private void pregen$moveSupplier(int stoneDepthAbove, int stoneDepthBelow, int waterHeight,
            int blockX, int blockY, int blockZ, CallbackInfo ci) {
        if (this.pregen$biome != null) {
            this.pregen$biome.reset(blockX, blockY, blockZ);
        }
    }

    @Redirect(
            method = "updateY",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;",
                    remap = false),
            require = 0)
    private Supplier<Holder<Biome>> pregen$reuseSupplier(Supplier<Holder<Biome>> biome) {
        // When the reusable supplier is used, the supplier passed in is dropped, and biome lookups
        // go through biomeGetter at the reset position.
        return this.pregen$biome != null ? this.pregen$biome : Suppliers.memoize(biome);
    }
}
