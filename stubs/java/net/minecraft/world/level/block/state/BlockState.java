package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft 1.21.1's {@code BlockState}: a block's state (one per block here). Plain. */
public final class BlockState {
    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block, FluidState fluid) {
        this.block = block;
        this.fluid = fluid;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
