package net.minecraft.world.level.biome;

/**
 * Stand-in for Minecraft 1.21.1's {@code Biome}: a biome, known here only as a type. Plain; written from Ultra Fast
 * Pregen's calls.
 */
public final class Biome {
}
