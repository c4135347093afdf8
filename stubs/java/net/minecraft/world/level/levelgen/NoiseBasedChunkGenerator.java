package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseBasedChunkGenerator}: generates chunks from the density functions
 * and rules of its {@link NoiseGeneratorSettings}. Generation is not written yet. Plain; written from Ultra Fast
 * Pregen's calls.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings) {
        this.settings = settings;
    }

    /** The noise sampler for one chunk. */
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender,
            RandomState randomState) {
        return notImplemented();
    }

    /** Fills cells {@code minCellY .. minCellY + cellCountY - 1} of the chunk from the noise. */
    private ChunkAccess doFill(Blender blender, StructureManager structures, RandomState randomState,
            ChunkAccess chunk, int minCellY, int cellCountY) {
        return notImplemented();
    }

    private void doCreateBiomes(Blender blender, RandomState randomState, StructureManager structures,
            ChunkAccess chunk) {
        notImplemented();
    }

    /** Throws; a call rather than a throw statement, so that {@code doFill} keeps the return the mod injects at. */
    private static <T> T notImplemented() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }
}
