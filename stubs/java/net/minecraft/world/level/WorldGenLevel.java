package net.minecraft.world.level;

/** Stand-in for Minecraft 1.21.1's {@code WorldGenLevel}: a level that world generation writes to; only a type here. */
public interface WorldGenLevel {
}
