/*
 * Fills a chunk's biomes from a fixed climate list, its blocks from a NoiseChunk cell by cell, and
 * then its surface blocks and a bedrock floor, with every step run on the calling thread. Unlike
 * Minecraft, whose generator is given a biome source and fills biomes and noise on background
 * executors, this stub builds its own biome source from two nether or five overworld biomes and
 * returns futures that are already complete. The blender and structure manager passed to
 * doCreateBiomes are never read, so biomes come from the climate sampler alone.
 */
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft 1.21.1's {@code NoiseBasedChunkGenerator}: generates chunks from the density functions
 * and rules of its {@link NoiseGeneratorSettings}: biomes from a climate parameter list, blocks cell by cell from
 * a {@link NoiseChunk}, then the surface by biome over a bedrock floor (and, in the nether, ceiling). The global
 * fluid picker is a lambda of this class that reads only y: lava below y -54, the settings' fluid below the sea
 * level. Plain; written from Ultra Fast Pregen's calls.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private static final int LAVA_LEVEL = -54;
    /** Layers of the bedrock floor and ceiling: the outermost is whole, then ever sparser. */
    private static final int BEDROCK_LAYERS = 5;

    private final Holder<NoiseGeneratorSettings> settings;
    private final Aquifer.FluidPicker globalFluidPicker;
    private final Climate.ParameterList<Holder<Biome>> biomes;
    private final MultiNoiseBiomeSource biomeSource;

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings) {
        this.settings = settings;
        NoiseGeneratorSettings noise = settings.value();
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(LAVA_LEVEL, Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus sea = new Aquifer.FluidStatus(noise.seaLevel(), noise.defaultFluid());
        int lavaBelow = Math.min(LAVA_LEVEL, noise.seaLevel());
        this.globalFluidPicker = (x, y, z) -> y < lavaBelow ? lava : sea;
        this.biomes = new Climate.ParameterList<>(noise.isNether() ? List.of(
                biome("minecraft:nether_wastes", point(0), point(0), point(0)),
                biome("minecraft:soul_sand_valley", point(0), point(-0.6F), point(0))) : List.of(
                biome("minecraft:ocean", full(), full(), span(-1, -0.3F)),
                biome("minecraft:desert", span(0.35F, 1), span(-1, 0.1F), span(-0.3F, 1)),
                biome("minecraft:plains", span(-0.3F, 0.35F), span(-1, 0.1F), span(-0.3F, 1)),
                biome("minecraft:forest", span(-0.3F, 1), span(0.1F, 1), span(-0.3F, 1)),
                biome("minecraft:taiga", span(-1, -0.3F), full(), span(-0.3F, 1))));
        this.biomeSource = new MultiNoiseBiomeSource(biomes);
    }

    /** A biome by temperature, humidity and continentalness, any erosion and weirdness, at depth 0. */
    private static Map.Entry<Climate.ParameterPoint, Holder<Biome>> biome(String id, Climate.Parameter temperature,
            Climate.Parameter humidity, Climate.Parameter continentalness) {
        return Map.entry(new Climate.ParameterPoint(temperature, humidity, continentalness, full(), point(0), full(),
                0L), Biome.byId(id));
    }

    private static Climate.Parameter span(float min, float max) {
        return Climate.Parameter.span(min, max);
    }

    private static Climate.Parameter point(float value) {
        return Climate.Parameter.point(value);
    }

    private static Climate.Parameter full() {
        return span(-1, 1);
    }

    public MultiNoiseBiomeSource getBiomeSource() {
        return biomeSource;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    public RandomState createRandomState(long seed) {
        return RandomState.create(settings.value(), seed);
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
            StructureManager structures, ChunkAccess chunk) {
        doCreateBiomes(blender, randomState, structures, chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    /** Each section's 4 x 4 x 4 biomes, from the climate at each quart. */
    private void doCreateBiomes(Blender blender, RandomState randomState, StructureManager structures,
            ChunkAccess chunk) {
        Climate.Sampler sampler = randomState.sampler();
        int quartX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
        int quartZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            LevelChunkSection section = chunk.getSection(index);
            int quartY = chunk.getSectionYFromSectionIndex(index) << 2;
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        section.setNoiseBiome(x, y, z,
                                biomes.findValue(sampler.sample(quartX + x, quartY + y, quartZ + z)));
                    }
                }
            }
        }
    }

    /** The range of cells to fill: {minCellY, cellCountY}, where the settings and the chunk overlap. */
    private int[] cellRange(ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings();
        int minY = Math.max(noise.minY(), chunk.getMinBuildHeight());
        int maxY = Math.min(noise.minY() + noise.height(), chunk.getMaxBuildHeight());
        return new int[] {Math.floorDiv(minY, noise.getCellHeight()), Math.floorDiv(maxY - minY,
                noise.getCellHeight())};
    }

    /** The noise sampler for one chunk. */
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structures, Blender blender,
            RandomState randomState) {
        int[] cells = cellRange(chunk);
        return new NoiseChunk(chunk.getPos(), cells[0], cells[1], randomState, settings.value(),
                Beardifier.forStructuresInChunk(structures, chunk.getPos()), blender, globalFluidPicker);
    }

    /** Fills the chunk from the noise, then primes the heightmaps of the noise status. */
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structures, ChunkAccess chunk) {
        int[] cells = cellRange(chunk);
        ChunkAccess filled = doFill(blender, structures, randomState, chunk, cells[0], cells[1]);
        Heightmap.primeHeightmaps(filled, ChunkStatus.NOISE.heightmapsAfter());
        return CompletableFuture.completedFuture(filled);
    }

    /**
     * Fills cells {@code minCellY .. minCellY + cellCountY - 1} of the chunk from the noise: cell column by cell
     * column in x, then z, cells from the top down, blocks from the top down, then x, then z; every block that is
     * not air is set (the default block where the rule answers {@code null}), the two world-generation heightmaps
     * follow, and fluids that need an update are marked for post-processing.
     */
    private ChunkAccess doFill(Blender blender, StructureManager structures, RandomState randomState,
            ChunkAccess chunk, int minCellY, int cellCountY) {
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(created -> createNoiseChunk(created, structures, blender,
                randomState));
        BlockState stone = settings.value().defaultBlock();
        BlockState air = Blocks.AIR.defaultBlockState();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        ChunkPos pos = chunk.getPos();
        boolean voidTerrain = SharedConstants.debugVoidTerrain(pos);
        Aquifer aquifer = noise.aquifer();
        BlockPos.MutableBlockPos fluidPos = new BlockPos.MutableBlockPos();
        int width = noise.cellWidth;
        int height = noise.cellHeight;
        noise.initializeForFirstCellX();
        for (int cellX = 0; cellX < 16 / width; cellX++) {
            noise.advanceCellX(cellX);
            for (int cellZ = 0; cellZ < 16 / width; cellZ++) {
                for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                    noise.selectCellYZ(cellY, cellZ);
                    int x0 = pos.getMinBlockX() + cellX * width;
                    int y0 = (minCellY + cellY) * height;
                    int z0 = pos.getMinBlockZ() + cellZ * width;
                    for (int inY = height - 1; inY >= 0; inY--) {
                        int y = y0 + inY;
                        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                        noise.updateForY(y, (double) inY / height);
                        for (int inX = 0; inX < width; inX++) {
                            int x = x0 + inX;
                            noise.updateForX(x, (double) inX / width);
                            for (int inZ = 0; inZ < width; inZ++) {
                                int z = z0 + inZ;
                                noise.updateForZ(z, (double) inZ / width);
                                BlockState state = noise.getInterpolatedState();
                                if (state == null) {
                                    state = stone;
                                }
                                if (state == air || voidTerrain) {
                                    continue;
                                }
                                section.setBlockState(x & 15, y & 15, z & 15, state, false);
                                oceanFloor.update(x & 15, y, z & 15, state);
                                worldSurface.update(x & 15, y, z & 15, state);
                                if (aquifer.shouldScheduleFluidUpdate() && !state.getFluidState().isEmpty()) {
                                    chunk.markPosForPostprocessing(fluidPos.set(x, y, z));
                                }
                            }
                        }
                    }
                }
            }
            noise.swapSlices();
        }
        noise.stopInterpolation();
        return chunk;
    }

    /**
     * Per column, from the top: each default block gets the surface rule with its depths and biome; then the
     * bedrock floor (and the nether's ceiling).
     */
    public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState randomState,
            ChunkAccess chunk) {
        NoiseGeneratorSettings noise = settings.value();
        BlockState stone = noise.defaultBlock();
        PositionalRandomFactory random = randomState.surfaceRandom();
        // Picks one of two built-in rules by the nether flag. Minecraft instead applies the
        // surface rule stored in the generator settings, through its surface system.
        SurfaceRules.RuleSource rule = noise.isNether() ? SurfaceRules.nether()
                : SurfaceRules.overworld(noise.seaLevel(), random);
        SurfaceRules.Context context = new SurfaceRules.Context(at -> chunk.getNoiseBiome(
                QuartPos.fromBlock(at.getX()), QuartPos.fromBlock(at.getY()), QuartPos.fromBlock(at.getZ())));
        int minY = chunk.getMinBuildHeight();
        int maxY = chunk.getMaxBuildHeight() - 1;
        BlockState[] column = new BlockState[maxY - minY + 1];
        int[] depthBelow = new int[column.length];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int blockX = chunk.getPos().getMinBlockX() + x;
                int blockZ = chunk.getPos().getMinBlockZ() + z;
                int run = 0;
                for (int y = minY; y <= maxY; y++) {
                    BlockState state = chunk.getSection(chunk.getSectionIndex(y)).getBlockState(x, y & 15, z);
                    column[y - minY] = state;
                    run = state.isAir() || !state.getFluidState().isEmpty() ? 0 : run + 1;
                    depthBelow[y - minY] = run;
                }
                int depthAbove = 0;
                int waterHeight = Integer.MIN_VALUE;
                context.surfaceTop = Integer.MAX_VALUE;
                for (int y = maxY; y >= minY; y--) {
                    BlockState state = column[y - minY];
                    if (depthBelow[y - minY] == 0) {
                        depthAbove = 0;
                        waterHeight = state.isAir() ? Integer.MIN_VALUE
                                : waterHeight == Integer.MIN_VALUE ? y + 1 : waterHeight;
                        continue;
                    }
                    depthAbove++;
                    if (context.surfaceTop == Integer.MAX_VALUE) {
                        context.surfaceTop = y;
                    }
                    if (state == stone) {
                        context.updateY(depthAbove, depthBelow[y - minY], waterHeight, blockX, y, blockZ);
                        BlockState replaced = rule.apply(context);
                        if (replaced != null) {
                            // Solid for solid: the heightmaps stay as they are.
                            chunk.getSection(chunk.getSectionIndex(y)).setBlockState(x, y & 15, z, replaced, false);
                        }
                    }
                }
                // Bedrock is placed here directly: the outermost layer is always bedrock, and each
                // inner layer has one chance fewer in five. In Minecraft, bedrock floors and
                // ceilings come from gradient conditions in the settings' surface rule.
                for (int layer = 0; layer < BEDROCK_LAYERS; layer++) {
                    placeBedrock(chunk, random, pos, blockX, minY + layer, blockZ, layer);
                    if (noise.isNether()) {
                        placeBedrock(chunk, random, pos, blockX, maxY - layer, blockZ, layer);
                    }
                }
            }
        }
    }

    /** Bedrock at layer 0, then with chance (layers - layer) / layers. */
    private static void placeBedrock(ChunkAccess chunk, PositionalRandomFactory random, BlockPos.MutableBlockPos pos,
            int x, int y, int z, int layer) {
        if (layer == 0 || random.at(x, y, z).nextInt(BEDROCK_LAYERS) < BEDROCK_LAYERS - layer) {
            chunk.setBlockState(pos.set(x, y, z), Blocks.BEDROCK.defaultBlockState(), false);
        }
    }
}
