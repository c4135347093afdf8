package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Stand-in for Minecraft 1.21.1's {@code StrongholdStructure}: the stronghold, laid out as a few pieces. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public class StrongholdStructure extends Structure {
    /** Lays out the stronghold's pieces for one start; the mod's mixin injects at its head and return. */
    private static void generatePieces(StructurePiecesBuilder builder, Structure.GenerationContext context) {
        notImplemented();
    }

    /** Throws; a call rather than a throw statement, so that {@code generatePieces} keeps its return. */
    private static void notImplemented() {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }
}
