package net.minecraft.world.level.biome;

/** Stand-in for Minecraft 1.21.1's {@code BiomeSource}: where a generator's biomes come from. Plain. */
public abstract class BiomeSource {
}
