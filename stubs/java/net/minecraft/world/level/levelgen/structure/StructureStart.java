package net.minecraft.world.level.levelgen.structure;

/**
 * Stand-in for Minecraft 1.21.1's {@code StructureStart}: a structure placed in a chunk, known here only as a type.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public class StructureStart {
}
