package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructurePiecesBuilder}: collects the pieces of a structure being laid out.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void addPiece(StructurePiece piece) {
        pieces.add(piece);
    }

    public boolean isEmpty() {
        return pieces.isEmpty();
    }

    /** The pieces in the order they were added (and are placed). */
    public List<StructurePiece> build() {
        // Minecraft's build returns a PiecesContainer, not a list.
        return List.copyOf(pieces);
    }
}
