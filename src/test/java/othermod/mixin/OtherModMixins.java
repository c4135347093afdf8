package othermod.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/*
 * Mixins of "another mod" for WorldgenCompatTest: it packs them into a jar under mods/ of a server stand-in it runs
 * in its own JVM. No config of the test JVM names them.
 */

/** Like Moonrise's: a mixin on the chunk map. */
@Mixin(ChunkMap.class)
abstract class ChunkMapMixin {
    /**
     * The field only makes this a mixin on ChunkMap; nothing in this file reads it.
     */
    @Unique
    private int othermod$marker;
}

/** Keeps state in feature placement. */
@Mixin(ChunkGenerator.class)
abstract class DecorationMixin {
    /**
     * The handler's parameters must be those of applyBiomeDecoration followed by a CallbackInfo,
     * or Mixin rejects the injector.
     */
    @Inject(method = "applyBiomeDecoration", at = @At("HEAD"))
    private void othermod$decorate(WorldGenLevel level, ChunkAccess chunk, StructureManager structures,
            CallbackInfo ci) {
    }
}

/** Changes the noise fill, a step the fused path replaces. */
@Mixin(NoiseBasedChunkGenerator.class)
abstract class NoiseFillMixin {
    /**
     * fillFromNoise returns a future, so the handler takes a CallbackInfoReturnable of that type
     * after the target's parameters.
     */
    @Inject(method = "fillFromNoise", at = @At("HEAD"))
    private void othermod$fill(Blender blender, RandomState randomState, StructureManager structures,
            ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
    }
}
