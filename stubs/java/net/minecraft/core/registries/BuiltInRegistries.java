package net.minecraft.core.registries;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft 1.21.1's {@code BuiltInRegistries}: the registry of blocks. Plain. */
public final class BuiltInRegistries {
    private static final HolderGetter<Block> BLOCKS = new HolderGetter<>() {
    };
    public static final Registry<Block> BLOCK = () -> BLOCKS;

    private BuiltInRegistries() {
    }
}
