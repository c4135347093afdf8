package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** Stand-in for Minecraft 1.21.1's {@code SectionPos}: a 16x16x16 section's coordinates. Plain. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x, sectionY, chunk.z);
    }
}
