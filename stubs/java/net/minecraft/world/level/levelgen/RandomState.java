package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Stand-in for Minecraft 1.21.1's {@code RandomState}: a generator's noises and density functions, seeded for one
 * world, with its climate sampler and the positional randoms of aquifers, ore veins and the surface. Immutable;
 * shared by all threads. Plain; written from Ultra Fast Pregen's calls.
 */
public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final PositionalRandomFactory aquiferRandom;
    private final PositionalRandomFactory oreRandom;
    private final PositionalRandomFactory surfaceRandom;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        RandomSource random = RandomSource.create(seed);
        // The factories come in turn from one sequential source, so reordering these lines changes
        // every world; Minecraft derives each from the seed by name.
        this.aquiferRandom = PositionalRandomFactory.of(random.nextLong());
        this.oreRandom = PositionalRandomFactory.of(random.nextLong());
        this.surfaceRandom = PositionalRandomFactory.of(random.nextLong());
        this.router = NoiseRouter.create(settings, random);
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges());
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings, seed);
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public PositionalRandomFactory aquiferRandom() {
        return aquiferRandom;
    }

    public PositionalRandomFactory oreRandom() {
        return oreRandom;
    }

    public PositionalRandomFactory surfaceRandom() {
        return surfaceRandom;
    }
}
