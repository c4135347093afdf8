package net.minecraft.world.level.levelgen;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseRouter}: the density functions of a noise generator; here only the ore
 * vein toggle. Plain; written from Ultra Fast Pregen's calls.
 */
public record NoiseRouter(DensityFunction veinToggle) {
}
