package net.minecraft.world.level.levelgen.structure.pieces;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructurePiecesBuilder}: collects the pieces of a structure being laid out,
 * known here only as a type. Plain; written from Ultra Fast Pregen's calls.
 */
public class StructurePiecesBuilder {
}
