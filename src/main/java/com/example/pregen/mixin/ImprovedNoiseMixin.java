package com.example.pregen.mixin;

import com.example.pregen.terrain.FastImprovedNoise;
import com.example.pregen.terrain.FastNoiseSource;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors every {@link ImprovedNoise} instance's permutation table and offsets into a
 * {@link FastImprovedNoise} at construction and exposes it via {@link FastNoiseSource}.
 */
@Mixin(ImprovedNoise.class)
public abstract class ImprovedNoiseMixin implements FastNoiseSource {
    /** The permutation table vanilla built in its constructor; mirrored read-only. */
    @Shadow @Final
    private byte[] p;

    /** Per-instance coordinate offsets. */
    @Shadow @Final
    public double xo;
    @Shadow @Final
    public double yo;
    @Shadow @Final
    public double zo;

    @Unique
    private FastImprovedNoise pregen$fastNoise;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$mirrorPermutation(CallbackInfo ci) {
        // This runs at RETURN so p and the offsets are already set by the vanilla constructor; at
        // HEAD they would still be null and zero.
        pregen$fastNoise = new FastImprovedNoise(this.p, this.xo, this.yo, this.zo);
    }

    @Override
    public FastImprovedNoise pregen$getFastNoise() {
        // The constructor hook sets this for every instance, so it is never null after
        // construction.
        return pregen$fastNoise;
    }
}
