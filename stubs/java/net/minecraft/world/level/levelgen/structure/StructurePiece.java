package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructurePiece}: one part of a structure, a box of blocks placed chunk by
 * chunk during features. Pieces do not change once laid out, so chunks may place the same piece at once. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public abstract class StructurePiece {
    protected final BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /** How the terrain is shaped around the piece; {@code NONE} leaves it alone (the Beardifier skips the piece). */
    public TerrainAdjustment getTerrainAdjustment() {
        return TerrainAdjustment.NONE;
    }

    /** Height of the ground above the box's bottom, where the terrain meets the piece. */
    public int getGroundLevelDelta() {
        return 0;
    }

    /** Where the piece joins the ground (paths, doors), for the Beardifier. */
    public List<JigsawJunction> getJunctions() {
        return List.of();
    }

    /** Places the part of this piece inside {@code box} (one chunk's column) into the level. */
    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);

    /** Sets a block, if it lies inside {@code box}. */
    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox box) {
        // Coordinates are world positions here; Minecraft's placeBlock first maps piece-local ones
        // through the piece's orientation.
        if (box.isInside(x, y, z)) {
            level.setBlock(new BlockPos(x, y, z), state, 2);
        }
    }
}
