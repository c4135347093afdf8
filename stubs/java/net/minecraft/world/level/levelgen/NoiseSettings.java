package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseSettings}: the height a noise generator fills and its cell height.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public record NoiseSettings(int minY, int height, int noiseSizeVertical) {
    /** Blocks per noise cell, vertically. */
    public int getCellHeight() {
        return QuartPos.toBlock(noiseSizeVertical);
    }
}
