package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for Minecraft 1.21.1's {@code BlockState}: a block's state (one per block here). Plain. */
public final class BlockState {
    private final Block block;
    private final FluidState fluid;
    private final int lightEmission;
    private final int lightBlock;
    private final VoxelShape shape;

    public BlockState(Block block, FluidState fluid, int lightEmission, int lightBlock, VoxelShape shape) {
        this.block = block;
        this.fluid = fluid;
        this.lightEmission = lightEmission;
        this.lightBlock = lightBlock;
        this.shape = shape;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Air of any kind. */
    public boolean isAir() {
        // Void air is not air in this stub, unlike Minecraft, where it is.
        return block == Blocks.AIR || block == Blocks.CAVE_AIR;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    /** The block light this state gives, 0..15. */
    public int getLightEmission() {
        return lightEmission;
    }

    /** How much light passing through this state loses, 0..15. */
    public int getLightBlock() {
        return lightBlock;
    }

    public VoxelShape getCollisionShape() {
        return shape;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
