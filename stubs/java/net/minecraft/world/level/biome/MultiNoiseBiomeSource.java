package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/**
 * Stand-in for Minecraft 1.21.1's {@code MultiNoiseBiomeSource}: biomes chosen by climate from a parameter list.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public final class MultiNoiseBiomeSource extends BiomeSource {
    private final Climate.ParameterList<Holder<Biome>> parameters;

    public MultiNoiseBiomeSource(Climate.ParameterList<Holder<Biome>> parameters) {
        this.parameters = parameters;
    }

    public Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters;
    }
}
