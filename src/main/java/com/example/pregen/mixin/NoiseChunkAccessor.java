/*
 * Exposes private NoiseChunk state to the mod's fill code. It gives access to the interpolators,
 * cell caches, block state rule, beardifier, blender, cell sizes and both interpolation counters.
 * It also invokes the private wrap and getInterpolatedState. Mixin generates every member, and a
 * NoiseChunk is cast to this interface to reach them.
 */
package com.example.pregen.mixin;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.class)
public interface NoiseChunkAccessor {
    @Accessor("interpolators") List<NoiseChunk.NoiseInterpolator> pregen$getInterpolators();

    @Accessor("cellCaches") List<?> pregen$getCellCaches();

    @Accessor("blockStateRule") NoiseChunk.BlockStateFiller pregen$getBlockStateRule();

    @Accessor("beardifier") DensityFunctions.BeardifierOrMarker pregen$getBeardifier();

    @Accessor("blender") Blender pregen$getBlender();

    @Accessor("cellWidth") int pregen$getCellWidth();

    @Accessor("cellHeight") int pregen$getCellHeight();

    @Accessor("cellCountXZ") int pregen$getCellCountXZ();

    /**
     * Both counters have setters as well as getters, so code that steps through cells itself can
     * write updated values back into the NoiseChunk.
     */
    @Accessor("interpolationCounter") long pregen$getInterpolationCounter();

    @Accessor("interpolationCounter")
    void pregen$setInterpolationCounter(long interpolationCounter);

    @Accessor("arrayInterpolationCounter") long pregen$getArrayInterpolationCounter();

    @Accessor("arrayInterpolationCounter")
    void pregen$setArrayInterpolationCounter(long arrayInterpolationCounter);

    /**
     * Runs a density function through the NoiseChunk's own wrapping, the same step the chunk
     * applies to functions it builds.
     */
    @Invoker("wrap")
    DensityFunction pregen$wrap(DensityFunction function);

    @Invoker("getInterpolatedState")
    BlockState pregen$getInterpolatedState();
}
