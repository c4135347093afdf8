package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Stand-in for Minecraft 1.21.1's {@code TemplateStructurePiece}: a structure piece built from a block template.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public abstract class TemplateStructurePiece {
    /** Places the part of this piece inside {@code box} (one chunk) into the level. */
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        notImplemented();
    }

    /** Throws; a call rather than a throw statement, so that the method keeps the return the mod's mixin injects at. */
    private static void notImplemented() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }
}
