package net.minecraft.world.phys.shapes;

/** Stand-in for Minecraft 1.21.1's {@code BooleanOp}: how two shapes join, from whether a point is in each. Plain. */
public interface BooleanOp {
    /** In exactly one of the two. */
    BooleanOp NOT_SAME = (first, second) -> first != second;

    boolean apply(boolean first, boolean second);
}
