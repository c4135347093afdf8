package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for Minecraft 1.21.1's {@code Block}: a block type with its id, one state, its light and its collision
 * shape. Exactly one constructor, because the mod injects into it. Plain; written from Ultra Fast Pregen's calls.
 */
public class Block {
    /** Every block type by id, as chunk data names them. */
    private static final Map<String, Block> BY_ID = new ConcurrentHashMap<>();

    private final String id;
    private final BlockState defaultState;

    /**
     * A block type; {@code fluid} marks blocks whose state holds a fluid (water, lava), {@code lightEmission} is the
     * block light it gives (0..15) and {@code lightBlock} how much light it takes away passing through (0..15).
     */
    public Block(String id, boolean fluid, int lightEmission, int lightBlock, VoxelShape shape) {
        this.id = id;
        this.defaultState = new BlockState(this, new FluidState(!fluid), lightEmission, lightBlock, shape);
        BY_ID.put(id, this);
    }

    /** The block type of that id, or null. */
    public static Block byId(String id) {
        return BY_ID.get(id);
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** Whether a collision shape is exactly the whole block. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
    }

    @Override
    public String toString() {
        return id;
    }
}
