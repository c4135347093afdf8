package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Stand-in for Minecraft 1.21.1's {@code TemplateStructurePiece}: a structure piece built from a block template, a
 * function from offsets in its box to blocks. The mod's mixin locks around {@link #postProcess} per piece. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public abstract class TemplateStructurePiece extends StructurePiece {
    protected TemplateStructurePiece(BoundingBox boundingBox) {
        super(boundingBox);
    }

    /** The template's block at an offset from the box's minimum corner; null keeps the world's block. */
    protected abstract BlockState templateBlock(int dx, int dy, int dz);

    /** Places the part of this piece inside {@code box} (one chunk) into the level. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
        // Blocks are set one by one, with no rotation, processors or data markers, unlike
        // Minecraft's template placeInWorld.
        BoundingBox part = boundingBox.intersection(box);
        if (part == null) {
            return;
        }
        for (int y = part.minY(); y <= part.maxY(); y++) {
            for (int z = part.minZ(); z <= part.maxZ(); z++) {
                for (int x = part.minX(); x <= part.maxX(); x++) {
                    BlockState state = templateBlock(x - boundingBox.minX(), y - boundingBox.minY(),
                        z - boundingBox.minZ());
                    if (state != null) {
                        level.setBlock(new BlockPos(x, y, z), state, 2);
                    }
                }
            }
        }
    }
}
