package net.minecraft.world.level;

/** Stand-in for Minecraft 1.21.1's {@code StructureManager}: a level's structure lookups; only a type here. */
public final class StructureManager {
}
