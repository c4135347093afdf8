package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseGeneratorSettings}: the settings of a noise generator; here only
 * its default (solid) block. Plain; written from Ultra Fast Pregen's calls.
 */
public record NoiseGeneratorSettings(BlockState defaultBlock) {
    /** The overworld's settings: stone terrain. */
    public static NoiseGeneratorSettings overworld() {
        return new NoiseGeneratorSettings(Blocks.STONE.defaultBlockState());
    }

    /** The nether's settings: netherrack terrain. */
    public static NoiseGeneratorSettings nether() {
        return new NoiseGeneratorSettings(Blocks.NETHERRACK.defaultBlockState());
    }
}
