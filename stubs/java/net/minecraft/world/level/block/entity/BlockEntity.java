package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft 1.21.1's {@code BlockEntity}: the extra data of a block at a position. Plain. */
public abstract class BlockEntity {
    private final BlockPos pos;

    /**
     * Takes only a position; Minecraft's also takes type and state.
     */
    protected BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
