/*
 * Replaces PerlinNoise's six-argument getValue while TerrainGenerationContext reports fast noise
 * enabled; otherwise vanilla runs. Each present octave is sampled through the fast noise object
 * its ImprovedNoise exposes as a FastNoiseSource. Each sample is scaled by the octave's amplitude
 * and value factor and summed into the returned value.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.FastNoiseSource;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PerlinNoise.class)
public abstract class PerlinNoiseMixin {
    @Shadow @Final private ImprovedNoise[] noiseLevels;
    @Shadow @Final private DoubleList amplitudes;
    @Shadow @Final private double lowestFreqInputFactor;
    @Shadow @Final private double lowestFreqValueFactor;

    @Inject(method = "getValue(DDDDDZ)D", at = @At("HEAD"), cancellable = true)
    private void pregen$sampleMirroredPermutation(double x, double y, double z, double yScale,
            double yMax, boolean useFixedY, CallbackInfoReturnable<Double> ci) {
        if (!TerrainGenerationContext.isFastNoiseEnabled()) {
            return;
        }

        double result = 0.0;
        double inputFactor = this.lowestFreqInputFactor;
        double valueFactor = this.lowestFreqValueFactor;
        // Frequency doubles and the value factor halves per octave: starting at input 0.25 and
        // value 1.0, octave 2 uses 1.0 and 0.25.
        for (int octave = 0; octave < this.noiseLevels.length; ++octave) {
            ImprovedNoise level = this.noiseLevels[octave];
            // A null level adds nothing, but the factors below still advance, so later octaves
            // keep their frequency.
            if (level != null) {
                // The cast requires every ImprovedNoise in noiseLevels to implement
                // FastNoiseSource.
                var fastNoise = ((FastNoiseSource)level).pregen$getFastNoise();
                // PerlinNoise.wrap folds each scaled coordinate into a bounded range before
                // sampling.
                double wrappedX = PerlinNoise.wrap(x * inputFactor);
                // With useFixedY the level's own y offset, negated, replaces the scaled y.
                double wrappedY = useFixedY ? -level.yo : PerlinNoise.wrap(y * inputFactor);
                double wrappedZ = PerlinNoise.wrap(z * inputFactor);
                // yScale and yMax are scaled by the same input factor as the coordinates, so they
                // match this octave's frequency.
                result += this.amplitudes.getDouble(octave)
                        * fastNoise.noise(wrappedX, wrappedY, wrappedZ, yScale * inputFactor, yMax * inputFactor)
                        * valueFactor;
            }
            inputFactor *= 2.0;
            valueFactor /= 2.0;
        }
        ci.setReturnValue(result);
    }
}
