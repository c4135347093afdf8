package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft 1.21.1's {@code NbtUtils}: a block state to and from the compound that chunk palettes hold,
 * its block's {@code Name} and the {@code Properties} of the state. The stand-in's blocks have one state each, so
 * no properties. Plain.
 */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", state.getBlock().toString());
        return tag;
    }

    /** The state the compound names; air for a missing or unknown block. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // blocks is ignored; Minecraft looks the name up there.
        Block block = Block.byId(tag.getString("Name"));
        return (block == null ? Blocks.AIR : block).defaultBlockState();
    }
}
