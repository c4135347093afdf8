package net.minecraft.world.level.levelgen.structure;

import java.util.List;

/**
 * Stand-in for Minecraft 1.21.1's {@code BoundingBox}: an axis-aligned block box, bounds inclusive. Plain; written
 * from Ultra Fast Pregen's calls.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** Whether the boxes share a block. */
    public boolean intersects(BoundingBox other) {
        return minY <= other.maxY && maxY >= other.minY && intersectsColumns(other.minX, other.minZ, other.maxX,
            other.maxZ);
    }

    /** Whether the box covers a column of the x/z rectangle (bounds inclusive), at any height. */
    public boolean intersectsColumns(int fromX, int fromZ, int toX, int toZ) {
        return minX <= toX && maxX >= fromX && minZ <= toZ && maxZ >= fromZ;
    }

    public boolean isInside(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** This box grown by {@code by} blocks on every side. */
    public BoundingBox inflatedBy(int by) {
        return new BoundingBox(minX - by, minY - by, minZ - by, maxX + by, maxY + by, maxZ + by);
    }

    /** The common part of the boxes, or null if they do not meet. */
    public BoundingBox intersection(BoundingBox other) {
        return intersects(other) ? new BoundingBox(Math.max(minX, other.minX), Math.max(minY, other.minY),
            Math.max(minZ, other.minZ), Math.min(maxX, other.maxX), Math.min(maxY, other.maxY),
            Math.min(maxZ, other.maxZ)) : null;
    }

    /** The smallest box around all the boxes; null for none. */
    public static BoundingBox encapsulating(List<BoundingBox> boxes) {
        // Null for an empty list here; Minecraft's encapsulatingBoxes gives Optional.empty()
        // instead.
        BoundingBox all = null;
        for (BoundingBox box : boxes) {
            all = all == null ? box : new BoundingBox(Math.min(all.minX, box.minX), Math.min(all.minY, box.minY),
                Math.min(all.minZ, box.minZ), Math.max(all.maxX, box.maxX), Math.max(all.maxY, box.maxY),
                Math.max(all.maxZ, box.maxZ));
        }
        return all;
    }
}
