/*
 * Injects at the head of ChunkStep.apply and, for a chunk flagged as regenerated, cancels the step
 * by returning an already-completed future that holds the same chunk instance. Steps whose target
 * status is initialize-light, light or full fall through to the normal body even for flagged
 * chunks.
 */
package com.example.pregen.mixin;

import com.example.pregen.RegeneratedChunk;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes a regenerated chunk through every generation step unchanged, except the light
 * initialisation, light and full steps, which still run normally. Gated on
 * {@link RegeneratedChunk#pregen$isRegenerated()}.
 */
@Mixin(ChunkStep.class)
public abstract class ChunkStepMixin {
    @Inject(method = "apply", at = @At("HEAD"), cancellable = true)
    private void pregen$keepRegeneratedChunk(
            WorldGenContext context,
            StaticCache2D<GenerationChunkHolder> neighbors,
            ChunkAccess chunk,
            CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
    ) {
        // A chunk that does not implement RegeneratedChunk, or is not flagged, always runs the
        // normal step.
        if (chunk instanceof RegeneratedChunk regenerated && regenerated.pregen$isRegenerated()) {
            // The mixin class is not a subtype of ChunkStep at compile time, so the cast goes
            // through Object to reach targetStatus().
            ChunkStep self = (ChunkStep) (Object) this;
            ChunkStatus target = self.targetStatus();
            if (target != ChunkStatus.INITIALIZE_LIGHT && target != ChunkStatus.LIGHT && target != ChunkStatus.FULL) {
                // Setting a return value cancels the rest of apply, so the step's own work never
                // runs for this chunk.
                cir.setReturnValue(CompletableFuture.completedFuture(chunk));
            }
        }
    }
}
