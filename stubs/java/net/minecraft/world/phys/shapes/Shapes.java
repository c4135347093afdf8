package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft 1.21.1's {@code Shapes}: the common block shapes, each one box, and their joins. Plain. */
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

    /**
     * Whether some part of space lies where {@code op} of "in {@code first}" and "in {@code second}" holds: each axis
     * is cut at the faces of both boxes and every piece is tested at its middle.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        double[][] cuts = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            cuts[axis] = new double[] {first.min(axis), first.max(axis), second.min(axis), second.max(axis)};
            java.util.Arrays.sort(cuts[axis]);
        }
        for (int piece = 0; piece < 27; piece++) {
            double[] middle = new double[3];
            boolean volume = true;
            for (int axis = 0, index = piece; axis < 3; axis++, index /= 3) {
                double low = cuts[axis][index % 3];
                double high = cuts[axis][index % 3 + 1];
                volume &= low < high;
                middle[axis] = (low + high) / 2;
            }
            if (volume && op.apply(contains(first, middle), contains(second, middle))) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(VoxelShape shape, double[] point) {
        for (int axis = 0; axis < 3; axis++) {
            if (shape.isEmpty() || point[axis] < shape.min(axis) || point[axis] > shape.max(axis)) {
                return false;
            }
        }
        return true;
    }

    /** The box between the given corners, in block units. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Minecraft throws IllegalArgumentException when a min exceeds its max; here that gives an
        // empty shape.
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
