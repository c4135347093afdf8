package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructureStart}: a structure laid out from one chunk (the start chunk),
 * its pieces and the box around them. Held in the start chunk's starts map; other chunks reference it by the start
 * chunk's position. Plain; written from Ultra Fast Pregen's calls.
 */
public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private final BoundingBox boundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
        this.boundingBox = BoundingBox.encapsulating(pieces.stream().map(StructurePiece::getBoundingBox).toList());
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around all pieces; null without pieces. */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    /** Places, in order, every piece that meets {@code chunkBox}, clipped to it. */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunk) {
        for (StructurePiece piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            if (box.intersects(chunkBox)) {
                // Each piece gets its own pivot here; Minecraft uses one pivot, taken from the
                // first piece's box, for all pieces.
                BlockPos pivot = new BlockPos((box.minX() + box.maxX()) / 2, box.minY(), (box.minZ() + box.maxZ()) / 2);
                piece.postProcess(level, structures, generator, random, chunkBox, chunk, pivot);
            }
        }
    }
}
