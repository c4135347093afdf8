package net.minecraft.world.level.levelgen;

import static net.minecraft.world.level.levelgen.DensityFunctions.add;
import static net.minecraft.world.level.levelgen.DensityFunctions.constant;
import static net.minecraft.world.level.levelgen.DensityFunctions.flatCache;
import static net.minecraft.world.level.levelgen.DensityFunctions.interpolated;
import static net.minecraft.world.level.levelgen.DensityFunctions.min;
import static net.minecraft.world.level.levelgen.DensityFunctions.mul;
import static net.minecraft.world.level.levelgen.DensityFunctions.noise;
import static net.minecraft.world.level.levelgen.DensityFunctions.shiftedNoise2d;
import static net.minecraft.world.level.levelgen.DensityFunctions.yClampedGradient;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseRouter}: the density functions of a noise generator, seeded: the
 * aquifer's noises, the six climate functions, an estimate of the surface height in blocks, the final density
 * (positive is solid) and the ore vein functions. Plain; written from Ultra Fast Pregen's calls.
 */
public record NoiseRouter(DensityFunction barrierNoise, DensityFunction fluidLevelNoise, DensityFunction lavaNoise,
        DensityFunction temperature, DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
        DensityFunction depth, DensityFunction ridges, DensityFunction preliminarySurfaceLevel,
        DensityFunction finalDensity, DensityFunction veinToggle, DensityFunction veinRidged,
        DensityFunction veinGap) {
    /** The router of the settings' dimension, its noises drawn from {@code random}. */
    static NoiseRouter create(NoiseGeneratorSettings settings, RandomSource random) {
        DensityFunction shiftX = flatCache(mul(noise(holder(random, -7, 1), 1.0, 0.0), constant(40.0)));
        DensityFunction shiftZ = flatCache(mul(noise(holder(random, -7, 1), 1.0, 0.0), constant(40.0)));
        DensityFunction temperature = climate(random, shiftX, shiftZ, -10);
        DensityFunction vegetation = climate(random, shiftX, shiftZ, -9);
        DensityFunction barrier = noise(holder(random, -5, 1), 1.0, 0.5);
        // This router has one fluid level noise; Minecraft's has separate floodedness and spread
        // noises.
        DensityFunction fluidLevel = noise(holder(random, -6, 1, 1), 1.0, 0.7);
        DensityFunction lava = noise(holder(random, -5, 1), 1.0, 1.0);
        if (settings.isNether()) {
            // Caverns: a stretched 3D noise, closed by a floor and a ceiling.
            DensityFunction caverns = add(mul(noise(holder(random, -6, 1, 1, 1), 1.0, 2.0), constant(4.0)),
                    constant(-0.1));
            DensityFunction shell = add(yClampedGradient(-8, 24, 2.5, 0.0), yClampedGradient(100, 136, 0.0, 2.5));
            DensityFunction zero = constant(0.0);
            return new NoiseRouter(barrier, fluidLevel, lava, temperature, vegetation, zero, zero, zero, zero,
                    constant(settings.minY() + settings.height()),
                    interpolated(DensityFunctions.blendDensity(add(caverns, shell))), zero, zero, zero);
        }
        DensityFunction continents = climate(random, shiftX, shiftZ, -9).clamp(-1.0, 1.0);
        DensityFunction erosion = climate(random, shiftX, shiftZ, -8).clamp(-1.0, 1.0);
        // Density (64 - y) / 64 plus an offset of the continents: the surface lies near 64 + 64 * offset.
        DensityFunction offset = flatCache(add(mul(continents, constant(0.5)), constant(0.12)));
        DensityFunction sloped = add(yClampedGradient(-64, 192, 2.0, -2.0), offset);
        DensityFunction roughness = flatCache(add(mul(erosion, constant(-0.6)), constant(0.4)).clamp(0.1, 1.0));
        DensityFunction detail = mul(roughness, mul(noise(holder(random, -6, 1, 1, 1), 1.0, 1.0), constant(3.0)));
        DensityFunction terrain = add(sloped, detail);
        // Caves: blobs where a 3D noise is high, kept 10 blocks below the surface and off the bottom.
        DensityFunction cheese = add(mul(noise(holder(random, -6, 1, 1), 1.0, 1.6), constant(-4.0)), constant(1.0));
        DensityFunction guard = add(DensityFunctions.rangeChoice(sloped, 0.15, 100.0, constant(0.0), constant(2.0)),
                yClampedGradient(-64, -50, 2.5, 0.0));
        DensityFunction density = min(terrain, add(cheese, guard));
        DensityFunction veinToggle = interpolated(mul(noise(holder(random, -7, 1, 1), 1.0, 1.0), constant(1.5)));
        DensityFunction veinRidged = interpolated(add(noise(holder(random, -6, 1), 1.5, 1.5).abs(), constant(-0.1)));
        DensityFunction veinGap = noise(holder(random, -5, 1), 1.0, 1.0);
        // Depth and ridges are fixed at 0 here; in Minecraft's overworld both vary with position.
        return new NoiseRouter(barrier, fluidLevel, lava, temperature, vegetation, continents, erosion,
                constant(0.0), constant(0.0), add(mul(offset, constant(64.0)), constant(64.0)),
                interpolated(DensityFunctions.blendDensity(density)), veinToggle, veinRidged, veinGap);
    }

    /** A large-scale 2D noise, warped by the shifts, spread to about [-1, 1]. */
    private static DensityFunction climate(RandomSource random, DensityFunction shiftX, DensityFunction shiftZ,
            int firstOctave) {
        return flatCache(mul(shiftedNoise2d(shiftX, shiftZ, 1.0, 0.0, holder(random, firstOctave, 1, 1)),
                constant(3.0)));
    }

    private static DensityFunction.NoiseHolder holder(RandomSource random, int firstOctave, double... amplitudes) {
        return new DensityFunction.NoiseHolder(PerlinNoise.create(random, firstOctave, amplitudes));
    }
}
