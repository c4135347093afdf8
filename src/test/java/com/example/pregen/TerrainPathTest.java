/*
 * Checks which terrain path a start takes and that both paths store the same terrain. One test
 * generates the same area twice, first on the default setting, which the log shows took the fused
 * path, then with terrain_pipeline=vanilla. Each time the blocks, biomes and heightmaps of a row
 * of chunks are serialized and the two lists are compared. The other test calls
 * WorldgenCompat.chooseTerrainPath directly with the noise-based overworld generator and with a
 * generator of another kind.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Which terrain path a start takes, and that the fused one makes the terrain Minecraft's per-status path makes. */
class TerrainPathTest {
    @AfterEach
    void cleanUp() throws Exception {
        TestServer.run("pregen center 0 0");
        // Clears the progress record once the run has ended so the next start is not refused or
        // skipped.
        TestServer.whenIdle("pregen reset");
        Files.deleteIfExists(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME));
    }

    /** Runs {@code /pregen start 1} around block (x, 0) with these settings and returns the log. */
    private static List<String> start(int x, String settings) throws Exception {
        Files.createDirectories(PreGenMod.configDirectory);
        // The settings are written before the center is set and the run starts, so the run picks
        // them up.
        Files.writeString(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME), settings);
        TestServer.run("pregen center " + x + " 0");
        try (LogLines log = new LogLines()) {
            TestServer.whenIdle("pregen start 1");
            log.await("completed successfully");
            // Returns the lines captured while the run went on, for the caller to search.
            return log.matching("");
        }
    }

    /** A palette container: its entries' names and the packed indices. */
    private static String container(CompoundTag container, boolean blocks) {
        // Block palettes hold compounds with a Name; biome palettes hold plain strings.
        ListTag palette = container.getList("palette", blocks ? Tag.TAG_COMPOUND : Tag.TAG_STRING);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            names.add(blocks ? palette.getCompound(i).getString("Name") : palette.get(i).toString());
        }
        // Palette names followed by the packed indices, so equal strings mean the same entries in
        // the same order with the same data.
        return names + Arrays.toString(container.getLongArray("data"));
    }

    /**
     * The blocks, biomes and heightmaps of stored chunks along one row inside the area, away from its border, where
     * the edges read back from part-generated neighbours of an earlier run cannot reach.
     */
    private static List<String> terrain() {
        List<String> terrain = new ArrayList<>();
        // Block 40000 is chunk 2500, so the area spans 2468..2531. Every third chunk from 2471 to
        // 2528 on row 5 keeps at least three chunks from the border.
        for (int x = 2471; x < 2529; x += 3) {
            CompoundTag chunk = WorldChunkIO.forLevel(TestServer.overworld()).load(ChunkPos.asLong(x, 5)).join()
                    .orElseThrow();
            ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
            for (int i = 0; i < sections.size(); i++) {
                CompoundTag section = sections.getCompound(i);
                terrain.add(x + "/" + section.getByte("Y") + " " + container(section.getCompound("block_states"), true)
                        + " " + container(section.getCompound("biomes"), false));
            }
            CompoundTag heightmaps = chunk.getCompound("Heightmaps");
            // Each heightmap type becomes its own entry, so a missing or extra type also shows as
            // a difference.
            for (String type : heightmaps.getAllKeys()) {
                terrain.add(x + "/" + type + " " + Arrays.toString(heightmaps.getLongArray(type)));
            }
        }
        return terrain;
    }

    @Test
    void fusedAndPerStatusRunsMakeTheSameTerrain() throws Exception {
        // skip_existing_chunks=false makes the second run regenerate the area instead of keeping
        // the first run's chunks.
        String fused = String.join("\n", start(40000, "skip_existing_chunks=false\n"));
        assertTrue(fused.contains("Terrain pipeline: fused fast path") && fused.contains("Cell-skipping noise fill: on")
                && fused.contains("Cell-skipping fill:") && fused.contains("Terrain: fused fast path, 4356 chunks"),
                fused);
        List<String> fusedTerrain = terrain();
        // Resetting the record lets the same area be started again.
        TestServer.whenIdle("pregen reset");
        String vanilla = String.join("\n", start(40000, "skip_existing_chunks=false\nterrain_pipeline=vanilla\n"));
        assertTrue(vanilla.contains("Terrain pipeline: Minecraft per-status path"), vanilla);
        List<String> vanillaTerrain = terrain();
        List<String> differing = new ArrayList<>(fusedTerrain);
        differing.removeAll(vanillaTerrain);
        // Each remaining entry is cut to its "x/Y" or "x/type" key, so a failure names where the
        // terrain differs and not the whole data.
        assertEquals(List.of(), differing.stream().map(entry -> entry.substring(0, entry.indexOf(' '))).toList());
        // removeAll alone would miss entries only vanilla has, so the sizes are compared too.
        assertEquals(fusedTerrain.size(), vanillaTerrain.size());
    }

    @Test
    void settingAndGeneratorChooseThePath() {
        NoiseBasedChunkGenerator noise = (NoiseBasedChunkGenerator) TestServer.overworld().getChunkSource()
                .getGenerator();
        // A generator that is not a NoiseBasedChunkGenerator; only its kind is checked by
        // chooseTerrainPath here.
        ChunkGenerator other = new ChunkGenerator() {
            public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender,
                    StructureManager structures, ChunkAccess chunk) {
                return null;
            }

            public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                    StructureManager structures, ChunkAccess chunk) {
                return null;
            }

            public void buildSurface(WorldGenRegion region, StructureManager structures, RandomState random,
                    ChunkAccess chunk) {
            }

            public int getSeaLevel() {
                return 0;
            }

            public RandomState createRandomState(long seed) {
                return null;
            }

            public BiomeSource getBiomeSource() {
                return null;
            }
        };
        // An explicit setting decides the path, and the reason names that setting.
        assertEquals(new WorldgenCompat.TerrainChoice(true, "terrain_pipeline=fused in config"),
                WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.FUSED));
        assertEquals(new WorldgenCompat.TerrainChoice(false, "terrain_pipeline=vanilla in config"),
                WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.VANILLA));
        // On the auto setting a noise-based generator gets the fused path.
        assertTrue(WorldgenCompat.chooseTerrainPath(noise, PreGenConfig.TerrainPipeline.AUTO).fused());
        WorldgenCompat.TerrainChoice notNoise = WorldgenCompat.chooseTerrainPath(other,
                PreGenConfig.TerrainPipeline.AUTO);
        // On the auto setting any other generator keeps the per-status path, and the reason says
        // why.
        assertTrue(!notNoise.fused() && notNoise.reason().endsWith("is not noise-based"), notNoise.reason());
    }
}
