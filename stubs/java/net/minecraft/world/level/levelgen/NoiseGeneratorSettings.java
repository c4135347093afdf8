package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseGeneratorSettings}: the settings of a noise generator: its solid and
 * fluid blocks, the height it fills, its sea level, whether aquifers and ore veins are on, and which density
 * functions and biomes it uses ({@code isNether}). Plain; written from Ultra Fast Pregen's calls.
 */
public record NoiseGeneratorSettings(BlockState defaultBlock, BlockState defaultFluid, int minY, int height,
        int seaLevel, boolean aquifersEnabled, boolean oreVeinsEnabled, boolean isNether) {
    /** The overworld's settings: stone terrain from y -64 to 191, water seas up to 63, aquifers and ore veins. */
    public static NoiseGeneratorSettings overworld() {
        // The height is 256 here; the game's overworld fills 384 blocks, up to y 319.
        return new NoiseGeneratorSettings(Blocks.STONE.defaultBlockState(), Blocks.WATER.defaultBlockState(), -64,
                256, 63, true, true, false);
    }

    /** The nether's settings: netherrack caverns from y 0 to 127 over a lava sea up to 32. */
    public static NoiseGeneratorSettings nether() {
        return new NoiseGeneratorSettings(Blocks.NETHERRACK.defaultBlockState(), Blocks.LAVA.defaultBlockState(), 0,
                128, 32, false, false, true);
    }

    /** The height filled and the cell height (8 blocks). */
    public NoiseSettings noiseSettings() {
        return new NoiseSettings(minY, height, 2);
    }
}
