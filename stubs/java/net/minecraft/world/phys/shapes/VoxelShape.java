package net.minecraft.world.phys.shapes;

/**
 * Stand-in for Minecraft 1.21.1's {@code VoxelShape}: a block's collision shape, here one box within the block's unit
 * cube (or none). Plain; written from Ultra Fast Pregen's calls.
 */
public abstract class VoxelShape {
    /** Whether the shape has no volume. */
    public abstract boolean isEmpty();

    /** The lowest coordinate on an axis (0 x, 1 y, 2 z), in block units. */
    public abstract double min(int axis);

    /** The highest coordinate on an axis (0 x, 1 y, 2 z), in block units. */
    public abstract double max(int axis);
}
