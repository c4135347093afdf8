package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code Structure}: a kind of structure that lays out pieces. Plain; written from
 * Ultra Fast Pregen's calls.
 */
public abstract class Structure {
    /** Where and with which seed a structure start is generated. */
    public record GenerationContext(ChunkPos chunkPos, long seed) {
    }
}
