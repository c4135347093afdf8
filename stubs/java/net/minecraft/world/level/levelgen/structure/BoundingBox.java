package net.minecraft.world.level.levelgen.structure;

/**
 * Stand-in for Minecraft 1.21.1's {@code BoundingBox}: an axis-aligned block box, bounds inclusive. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
