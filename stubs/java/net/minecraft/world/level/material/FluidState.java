package net.minecraft.world.level.material;

/** Stand-in for Minecraft 1.21.1's {@code FluidState}: whether a block state holds a fluid. Plain. */
public final class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) {
        // Minecraft derives this from the fluid type.
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
