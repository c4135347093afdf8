/*
 * Mixin invoker on NoiseBasedChunkGenerator: casting a generator to this interface lets a caller
 * run biome creation and terrain filling on one chunk, each as a direct call.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes NoiseBasedChunkGenerator's private biome-creation and fill steps. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorInvoker {
    @Invoker("doCreateBiomes")
    void callDoCreateBiomes(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    /**
     * The argument order differs from doCreateBiomes: here structureManager comes before
     * randomState, and the vertical range is a starting cell y plus a count of cells.
     */
    @Invoker("doFill")
    ChunkAccess callDoFill(Blender blender, StructureManager structureManager, RandomState randomState, ChunkAccess chunk, int minCellY, int cellCountY);
}
