package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft 1.21.1's {@code Block}: a block type with its id and one state.
 * Exactly one constructor, because the mod injects into it. Plain; written from Ultra Fast Pregen's calls.
 */
public class Block {
    private final String id;
    private final BlockState defaultState;

    /** A block type; {@code fluid} marks blocks whose state holds a fluid (water, lava). */
    public Block(String id, boolean fluid) {
        this.id = id;
        this.defaultState = new BlockState(this, new FluidState(!fluid));
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Whether a collision shape covers the whole block. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        throw new UnsupportedOperationException("world generation stand-in: not implemented yet");
    }

    @Override
    public String toString() {
        return id;
    }
}
