package net.minecraft.world.level.chunk.storage;

/** Stand-in for Minecraft 1.21.1's {@code RegionStorageInfo}: which world, dimension and kind a storage holds. */
public record RegionStorageInfo(String level, String dimension, String type) {
}
