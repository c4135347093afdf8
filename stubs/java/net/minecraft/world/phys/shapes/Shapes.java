package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft 1.21.1's {@code Shapes}: the common block shapes, each one box. Plain. */
public final class Shapes {
    private static final VoxelShape EMPTY = box(0, 0, 0, 0, 0, 0);
    private static final VoxelShape BLOCK = box(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** The box between the given corners, in block units. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        return new VoxelShape() {
            @Override
            public boolean isEmpty() {
                return maxX <= minX || maxY <= minY || maxZ <= minZ;
            }

            @Override
            public double min(int axis) {
                return min[axis];
            }

            @Override
            public double max(int axis) {
                return max[axis];
            }
        };
    }
}
