/*
 * These tests check that each fused-path shortcut gives exactly what the Minecraft code it
 * replaces gives: FastImprovedNoise and PerlinNoise under the active context, FlatClimateIndex
 * against ParameterList including its thread-local last leaf, ColumnCachedDensity, DensityBounds
 * over a NoiseChunk's interpolated cells, and a whole noise fill. The helper active runs a
 * computation inside TerrainGenerationContext.runActive, so the same call can be compared with the
 * context off and on. Random inputs come from a SplittableRandom with a fixed seed, so any failure
 * repeats. filled switches the static FastNoiseFill.enabled and always sets it back to true.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.NoiseChunkAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;
import net.minecraft.world.level.levelgen.synth.ImprovedNoise;
import net.minecraft.world.level.levelgen.synth.PerlinNoise;

import org.junit.jupiter.api.Test;

/**
 * Each terrain shortcut answers exactly what it replaces: noise sampling, climate lookup, column cache, cell bounds,
 * and the aquifer's cached path in a chunk's noise fill.
 */
class TerrainShortcutsTest {
    private static final NoiseGeneratorSettings SETTINGS = NoiseGeneratorSettings.overworld();
    /**
     * All tests share one overworld RandomState built from a fixed seed.
     */
    private static final RandomState RANDOM = RandomState.create(SETTINGS, 20_261_210L);
    /**
     * Chunks at the origin, in every quadrant and far out, so coordinates of both signs and larger
     * sizes are covered.
     */
    private static final List<ChunkPos> CHUNKS = List.of(new ChunkPos(0, 0), new ChunkPos(-7, 3),
            new ChunkPos(12, -25), new ChunkPos(-40, -41), new ChunkPos(90, 17));

    /**
     * JUnit's default lifecycle creates a new instance for each test, so every test draws the same
     * sequence from seed 61.
     */
    private final SplittableRandom random = new SplittableRandom(61L);

    /** The value computed with the fused path's context active (a boxed double compares bit for bit). */
    private static <T> T active(Supplier<T> value) {
        // The runnable cannot return a value, so the list carries it out; get(0) fails if
        // runActive did not run the task before returning.
        List<T> result = new ArrayList<>(1);
        TerrainGenerationContext.runActive(() -> result.add(value.get()));
        return result.get(0);
    }

    /** Small, large, negative and whole coordinates. */
    private double coordinate() {
        // Case 3 gives multiples of 1/8 from -5.0 to 4.875, since nextInt(-40, 40) yields -40..39.
        return switch (random.nextInt(4)) {
            case 0 -> random.nextDouble(-300.0, 300.0);
            case 1 -> random.nextDouble(-3.0e7, 3.0e7);
            case 2 -> random.nextInt(-2000, 2000);
            default -> random.nextInt(-40, 40) / 8.0;
        };
    }

    @Test
    void mirroredNoiseSamplesAsTheStandIn() {
        // runActive must pass on an exception from its task and still leave the context inactive
        // afterwards.
        assertThrows(IllegalStateException.class, () -> TerrainGenerationContext.runActive(() -> {
            throw new IllegalStateException();
        }));
        assertFalse(TerrainGenerationContext.isActive());
        RandomSource seeds = RandomSource.create(5L);
        ImprovedNoise octave = new ImprovedNoise(seeds);
        // The mixin gives ImprovedNoise this interface, and its fast copy must match the original
        // on the same seed.
        FastImprovedNoise fast = ((FastNoiseSource) octave).pregen$getFastNoise();
        PerlinNoise perlin = PerlinNoise.create(seeds, -7, 1.0, 0.0, 0.5, 2.0);
        for (int i = 0; i < 20_000; i++) {
            double x = coordinate();
            double y = coordinate();
            double z = coordinate();
            // yScale is 0 on every third sample, yMax is -1 on every fourth, and fixedY is set on
            // every fifth, so each branch of the sampling code is reached.
            double yScale = i % 3 == 0 ? 0.0 : random.nextDouble(0.01, 2.0);
            double yMax = i % 4 == 0 ? -1.0 : random.nextDouble(0.0, 1.5);
            boolean fixedY = i % 5 == 0;
            assertEquals(octave.noise(x, y, z, yScale, yMax), fast.noise(x, y, z, yScale, yMax));
            // The direct result is boxed because active returns a generic value.
            assertEquals(Double.valueOf(perlin.getValue(x, y, z, yScale, yMax, fixedY)),
                    active(() -> perlin.getValue(x, y, z, yScale, yMax, fixedY)));
        }
    }

    /** Often the whole range, so that a target lies in several boxes and the start leaf decides ties. */
    private Climate.Parameter parameter() {
        // min is a multiple of 1/4 from -1.0 to 0.75, since nextInt(-4, 4) yields -4..3.
        float min = random.nextInt(-4, 4) / 4.0F;
        // Otherwise the span is min to min + 0, 0.25 or 0.5, capped at 1; a zero-width span is
        // possible.
        return random.nextInt(3) == 0 ? Climate.Parameter.span(-1.0F, 1.0F)
                : Climate.Parameter.span(min, Math.min(1.0F, min + random.nextInt(3) / 4.0F));
    }

    private long target() {
        // Targets run from -1.125 to 1.125 in steps of 1/8, so some fall outside every span's
        // range.
        return Climate.quantizeCoord(random.nextInt(-9, 10) / 8.0F);
    }

    @Test
    void flatClimateIndexFindsWhatTheListFinds() throws ReflectiveOperationException {
        List<Map.Entry<Climate.ParameterPoint, Integer>> entries = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            // The last argument is 2000 when nextInt(4) is 3 and 0 otherwise, because integer
            // division turns 0..2 into 0.
            entries.add(Map.entry(new Climate.ParameterPoint(parameter(), parameter(), parameter(), parameter(),
                    parameter(), parameter(), random.nextInt(4) / 3 * 2000L), i));
        }
        Climate.ParameterList<Integer> list = new Climate.ParameterList<>(entries);
        FlatClimateIndex index = FlatClimateIndex.of(list);
        // The thread-local where the list keeps the leaf it found last, which it uses as its
        // search start.
        ThreadLocal<Object> last = FlatClimateIndexAccess.lastResult(list);
        for (int i = 0; i < 5_000; i++) {
            // Every ninth target starts with no stored leaf.
            if (i % 9 == 0) {
                last.remove();
            }
            Climate.TargetPoint target = new Climate.TargetPoint(target(), target(), target(), target(), target(),
                    target());
            // The list's lookup is run from a saved start; the leaf it leaves is recorded; then
            // the start is restored, so the index and the context path begin from the same state.
            Object start = last.get();
            Integer expected = list.findValue(target);
            Object expectedLeaf = last.get();
            last.set(start);
            assertEquals(expected, index.findValue(target));
            // Besides the value, each shortcut must leave the very same leaf object behind, so
            // later lookups start where the list's would.
            assertSame(expectedLeaf, last.get());
            last.set(start);
            assertEquals(expected, active(() -> list.findValue(target)));
            assertSame(expectedLeaf, last.get());
        }
    }

    @Test
    void columnCacheGivesTheWrappedValues() {
        ChunkPos pos = new ChunkPos(-3, 5);
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        // The chunk is built under the active context, so its wrap can install the shortcut.
        NoiseChunk chunk = active(() -> noiseChunk(pos));
        RandomSource seeds = RandomSource.create(9L);
        DensityFunction.NoiseHolder noise = new DensityFunction.NoiseHolder(PerlinNoise.create(seeds, -6, 1.0, 1.0));
        // shift is a flat cache that the chunk wraps itself, and warped is a 2D noise shifted by
        // it.
        DensityFunction shift = ((NoiseChunkAccessor) chunk).pregen$wrap(DensityFunctions.flatCache(
                DensityFunctions.noise(new DensityFunction.NoiseHolder(PerlinNoise.create(seeds, -4, 9.0)), 1, 0)));
        DensityFunction warped = DensityFunctions.shiftedNoise2d(shift, shift, 0.5, 0.0, noise);
        // Cases that must come back unwrapped: a noise with y scale 0.5, the shift itself, and a
        // shifted noise whose x shift is a y gradient; the first and last vary with y.
        for (DensityFunction uncached : List.of(DensityFunctions.noise(noise, 0.25, 0.5), shift,
                DensityFunctions.shiftedNoise2d(DensityFunctions.yClampedGradient(0, 64, 0, 8), shift, 1, 0, noise))) {
            assertSame(uncached, ColumnCachedDensity.wrapIfColumnConstant(uncached, minX, minZ));
        }
        // With the context active, the chunk's own wrap must turn the column-constant warped noise
        // into a ColumnCachedDensity.
        assertInstanceOf(ColumnCachedDensity.class, active(() -> ((NoiseChunkAccessor) chunk).pregen$wrap(warped)));
        for (DensityFunction function : List.of(DensityFunctions.noise(noise, 0.25, 0.0), warped)) {
            DensityFunction cached = ColumnCachedDensity.wrapIfColumnConstant(function, minX, minZ);
            // An identity mapAll has to keep the wrapper, while bounds and codec are forwarded
            // from the wrapped function.
            DensityFunction remapped = assertInstanceOf(ColumnCachedDensity.class, cached.mapAll(f -> f));
            assertEquals(List.of(function.minValue(), function.maxValue(), function.codec()),
                    List.of(cached.minValue(), cached.maxValue(), cached.codec()));
            for (int i = 0; i < 4_000; i++) {
                // Points reach up to 4 blocks outside the chunk on each side and span y -64 to
                // 319, so cached columns are also tested away from the chunk.
                DensityFunction.FunctionContext at = new DensityFunction.SinglePointContext(
                        minX + random.nextInt(-4, 22), random.nextInt(-64, 320), minZ + random.nextInt(-4, 22));
                double expected = function.compute(at);
                assertEquals(expected, cached.compute(at), at.toString());
                assertEquals(expected, remapped.compute(at), at.toString());
            }
        }
    }

    /** The overworld's noise chunk at {@code pos}, with a rigid structure piece and a junction beside it. */
    private static NoiseChunk noiseChunk(ChunkPos pos) {
        int x = pos.getMinBlockX();
        int z = pos.getMinBlockZ();
        // The rigid box overlaps the chunk and the junction sits next to it, so the beardifier
        // adds to the density near them.
        Beardifier beardifier = new Beardifier(new ObjectArrayList<>(List.of(new Beardifier.Rigid(
                new BoundingBox(x + 6, 58, z - 4, x + 20, 70, z + 9), TerrainAdjustment.BEARD_THIN, 1))).listIterator(),
                new ObjectArrayList<>(List.of(new JigsawJunction(x + 3, 66, z + 12))).listIterator());
        return new NoiseChunk(pos, SETTINGS.minY() / 8, SETTINGS.height() / 8, RANDOM, SETTINGS, beardifier,
                Blender.empty(), (bx, by, bz) -> new Aquifer.FluidStatus(SETTINGS.seaLevel(), SETTINGS.defaultFluid()));
    }

    @Test
    void cellBoundsHoldEveryInterpolatedDensity() {
        // Counts the cells whose bounds fixed the sign of all their densities.
        int decided = 0;
        for (ChunkPos pos : CHUNKS) {
            NoiseChunk noise = noiseChunk(pos);
            List<?> caches = ((NoiseChunkAccessor) noise).pregen$getCellCaches();
            // The filler of the last cell cache is the density checked at every block below.
            DensityFunction density = ((CacheAllInCellAccessor) caches.get(caches.size() - 1)).pregen$getNoiseFiller();
            DensityBounds bounds = DensityBounds.compile(density, Blender.empty());
            // The initialize, advance, select, update and swap calls follow the noise fill's own
            // order, so the interpolated values are the ones a fill would see.
            noise.initializeForFirstCellX();
            for (int cellX = 0; cellX < 4; cellX++) {
                noise.advanceCellX(cellX);
                // The cell index gives the y cell as cell % 32 and the z cell as cell / 32. For
                // example, cell 37 is y cell 5 and z cell 1, so y0 is minY + 40 and z0 is minZ +
                // 4.
                for (int cell = 4 * 32 - 1; cell >= 0; cell--) {
                    int x0 = pos.getMinBlockX() + cellX * 4;
                    int y0 = SETTINGS.minY() + cell % 32 * 8;
                    int z0 = pos.getMinBlockZ() + cell / 32 * 4;
                    bounds.evaluate(cell % 32, cell / 32, x0, y0, z0, 4, 8);
                    decided += bounds.allPositive() || bounds.allNonPositive() ? 1 : 0;
                    noise.selectCellYZ(cell % 32, cell / 32);
                    // The 128 blocks of a 4x8x4 cell: i / 16 is the y offset, i / 4 % 4 the x
                    // offset and i % 4 the z offset. For example, i = 37 gives y 2, x 1 and z 1,
                    // each with delta 0.25.
                    for (int i = 127; i >= 0; i--) {
                        noise.updateForY(y0 + i / 16, i / 16 / 8.0);
                        noise.updateForX(x0 + i / 4 % 4, i / 4 % 4 / 4.0);
                        noise.updateForZ(z0 + i % 4, i % 4 / 4.0);
                        double value = density.compute(noise);
                        String at = x0 + " " + y0 + " " + z0 + " cell, block " + i + ": " + value;
                        // No value may exceed maxAbs, and a positive value may not occur where the
                        // bounds claimed all non-positive, nor a non-positive one where they
                        // claimed all positive.
                        assertTrue(Math.abs(value) <= bounds.maxAbs(), at);
                        assertTrue(value > 0.0 ? !bounds.allNonPositive() : !bounds.allPositive(), at);
                    }
                }
                // Swapping slices moves the interpolation on to the next x cell.
                noise.swapSlices();
            }
        }
        // Each chunk evaluates 4 x 128 = 512 cells; the threshold of 256 per chunk requires more
        // than half of them to be decided.
        assertTrue(decided > CHUNKS.size() * 4 * 4 * 16, "cells decided: " + decided);
    }

    /** The chunk filled by the generator's own fill: plain, or on the fused path with or without cell skipping. */
    private static ProtoChunk filled(ChunkPos pos, boolean fused, boolean skipCells) {
        NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(Holder.direct(SETTINGS));
        ProtoChunk chunk = new ProtoChunk(pos, SETTINGS.minY(), SETTINGS.height());
        // doFill is called directly through the invoker, with the structure manager built only on
        // the chunk.
        Runnable fill = () -> ((NoiseBasedChunkGeneratorInvoker) (Object) generator).callDoFill(Blender.empty(),
                new StructureManager(null, chunk), RANDOM, chunk, SETTINGS.minY() / 8, SETTINGS.height() / 8);
        // The flag is static and shared; the finally block restores true even if the fill throws.
        FastNoiseFill.enabled = skipCells;
        try {
            if (fused) {
                TerrainGenerationContext.runActive(fill);
            } else {
                fill.run();
            }
        } finally {
            FastNoiseFill.enabled = true;
        }
        return chunk;
    }

    @Test
    void aquiferShortcutFillsTheSameBlocks() {
        // The counter's value before the fills; only its growth is tested at the end.
        long airCells = FastNoiseFill.AIR_CELLS.sum();
        for (ChunkPos pos : CHUNKS) {
            ProtoChunk plain = filled(pos, false, false);
            for (ProtoChunk shortcut : List.of(filled(pos, true, false), filled(pos, true, true))) {
                for (int section = 0; section < plain.getSectionsCount(); section++) {
                    for (int i = 0; i < 4096; i++) {
                        // The index covers all 4096 blocks of a section: x is i & 15, z is i >> 4
                        // & 15 and y is i >> 8. The block states must be the same instances.
                        assertSame(plain.getSection(section).getBlockState(i & 15, i >> 8, i >> 4 & 15),
                                shortcut.getSection(section).getBlockState(i & 15, i >> 8, i >> 4 & 15),
                                pos + " section " + section + " index " + i);
                    }
                }
                // Marks for post-processing must match as well, not just the blocks.
                assertArrayEquals(plain.getPostProcessing(), shortcut.getPostProcessing(), pos.toString());
            }
        }
        // At least one cell must have been proven air across the fills with skipping on, so the
        // skipping path actually ran.
        assertTrue(FastNoiseFill.AIR_CELLS.sum() > airCells, "no cell was proven air");
    }
}
