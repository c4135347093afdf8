package net.minecraft.core;

/**
 * Stand-in for Minecraft 1.21.1's {@code HolderGetter}: what a registry's entries are looked up through by id. The
 * stand-in's blocks are looked up by {@code Block.byId}, so it has no members. Plain.
 */
public interface HolderGetter<T> {
}
