/*
 * Replaces the noise generator's terrain fill with FastNoiseFill when that path is enabled, a
 * terrain generation context is active and WorldgenCompat allows it. The HEAD hook gets the
 * chunk's NoiseChunk, building it through the shadowed createNoiseChunk if needed, and passes it
 * to FastNoiseFill with the settings' default block. If FastNoiseFill returns a chunk, the hook
 * cancels doFill and returns that chunk; a null result lets vanilla doFill run. Both paths end the
 * aquifer's fill state when the aquifer implements AquiferAirProof.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.FastNoiseFill;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {
    /**
     * Only the default block of these settings is read, as the fill material handed to
     * FastNoiseFill.
     */
    @Shadow @Final private Holder<NoiseGeneratorSettings> settings;

    /**
     * Mixin binds calls here to the target's own private createNoiseChunk, so this body never
     * runs.
     */
    @Shadow
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures,
            Blender blender, RandomState randomState) {
        throw new AssertionError();
    }

    @Inject(method = "doFill", at = @At("HEAD"), cancellable = true)
    private void pregen$fastFill(Blender blender, StructureManager structures,
            RandomState randomState, ChunkAccess chunk, int minCellY, int cellCountY,
            CallbackInfoReturnable<ChunkAccess> cir) {
        if (!FastNoiseFill.enabled
                || !TerrainGenerationContext.isActive()
                || !WorldgenCompat.fastNoiseFillAllowed()) {
            return;
        }
        // getOrCreateNoiseChunk reuses the NoiseChunk already stored on the chunk and calls
        // createNoiseChunk only when none exists.
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(
                created -> createNoiseChunk(created, structures, blender, randomState));
        ChunkAccess result = FastNoiseFill.fill(noiseChunk, randomState,
                this.settings.value().defaultBlock(), chunk, minCellY, cellCountY);
        // A null result leaves the callback uncancelled, so vanilla doFill runs and the RETURN
        // hook ends the fill instead.
        if (result == null) {
            return;
        }
        // Cancelling at HEAD returns before any return point of doFill, so the RETURN hook never
        // runs on this path and the fill must be ended here.
        if (noiseChunk.aquifer() instanceof AquiferAirProof aquifer) {
            aquifer.pregen$endFill();
        }
        cir.setReturnValue(result);
    }

    @Inject(method = "doFill", at = @At("RETURN"))
    private void pregen$endFill(Blender blender, StructureManager structures,
            RandomState randomState, ChunkAccess chunk, int minCellY, int cellCountY,
            CallbackInfoReturnable<ChunkAccess> cir) {
        // Runs after a vanilla fill and gets the same NoiseChunk the fill used, since it is
        // already stored on the chunk.
        NoiseChunk noiseChunk = chunk.getOrCreateNoiseChunk(
                created -> createNoiseChunk(created, structures, blender, randomState));
        if (noiseChunk.aquifer() instanceof AquiferAirProof aquifer) {
            aquifer.pregen$endFill();
        }
    }
}
