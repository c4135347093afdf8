/*
 * Drives the pregen commands through TestServer as an operator and checks the outcome in three
 * places: the captured log lines, the commands' answers, and what reached disk (stored chunk data
 * read back through WorldChunkIO, and the PreGenSaveFile record). configure writes the settings
 * file before each start. cleanUp puts the world, center, progress record, settings and failure
 * hook back, so that each test begins from the same state. Tests that leave a run going stop it
 * and wait for the cancel line before they end.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * {@code /pregen start} and the commands around a run, typed into the stand-in server as an operator. Each test
 * generates its own area (its own center), per-status terrain unless it says otherwise.
 */
class PreGenRunTest {
    /**
     * Both are substrings awaited in the log, not whole lines.
     */
    private static final String DONE = "completed successfully";
    private static final String CANCELLED = "Pre-generation was cancelled";

    @AfterEach
    void cleanUp() throws Exception {
        // The failure test installs this hook; left in place, every later run would fail before
        // features.
        DynamicBatchPreGen.testFailureBeforeFeatures = null;
        TestServer.run("pregen world minecraft:overworld");
        TestServer.run("pregen center 0 0");
        // whenIdle retries until the previous task has let go, because reset is refused while a
        // task is still running.
        TestServer.whenIdle("pregen reset");
        Files.deleteIfExists(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME));
    }

    /** Writes the settings file, per-status terrain and the given lines. */
    private static void configure(String... lines) throws Exception {
        Files.createDirectories(PreGenMod.configDirectory);
        // With no extra lines the file still ends in a newline. Lines given after the pipeline
        // line add to the settings.
        Files.writeString(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME),
                "terrain_pipeline=vanilla\n" + String.join("\n", lines) + "\n");
    }

    /** A stored chunk's data, as the level's storage hands it out. */
    private static CompoundTag stored(ServerLevel level, int chunkX, int chunkZ) {
        // join waits for the storage read; a chunk that was never stored comes back as null, which
        // the nether test relies on.
        return WorldChunkIO.forLevel(level).load(ChunkPos.asLong(chunkX, chunkZ)).join().orElse(null);
    }

    /** The block names in a stored chunk's palettes. */
    private static Set<String> blocks(CompoundTag chunk) {
        Set<String> names = new HashSet<>();
        // Only palette names are collected, so a block counts as present if any section's palette
        // lists it.
        ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            ListTag palette = sections.getCompound(i).getCompound("block_states").getList("palette", Tag.TAG_COMPOUND);
            for (int j = 0; j < palette.size(); j++) {
                names.add(palette.getCompound(j).getString("Name"));
            }
        }
        return names;
    }

    @Test
    void startGeneratesSavesAndRecordsTheArea() throws Exception {
        configure();
        try (LogLines log = new LogLines()) {
            // Block 20000 is chunk 1250, so the 64 x 64 area spans chunks 1218 to 1281 in x and
            // -32 to 31 in z.
            start(20000, "pregen start 1");
            log.await(DONE);
            // The step-time line names each generation stage; the four checked names show the run
            // went through to lighting and spawning.
            String steps = log.await("[1/1] Step times:");
            assertTrue(steps.contains("Structure Starts & References") && steps.contains("Features Decoration")
                    && steps.contains("Lighting") && steps.contains("Mob Spawning"), steps);
            assertTrue(log.await("[1/1] Completed Tile").contains("(4096/4096 chunks)"));
            // alice was added with permission 4 and receives the progress bar, while bob, at level
            // 0, gets no boss-bar packet.
            log.await("to alice: ClientboundBossEventPacket[operation=add");
            assertTrue(log.matching("to bob: ClientboundBossEventPacket").isEmpty());
        }
        ServerLevel level = TestServer.overworld();
        Set<String> seen = new HashSet<>();
        boolean lit = false;
        boolean entities = false;
        // Samples every seventh chunk from 1220 to 1276 along row 0, all inside the area.
        for (int x = 1220; x < 1280; x += 7) {
            CompoundTag chunk = stored(level, x, 0);
            assertNotNull(chunk, "chunk " + x + ", 0");
            assertEquals("minecraft:full", chunk.getString("Status"));
            seen.addAll(blocks(chunk));
            // Sky-light arrays in any section show that lighting ran and was saved.
            lit |= chunk.getList("sections", Tag.TAG_COMPOUND).stream()
                    .anyMatch(section -> ((CompoundTag) section).contains("SkyLight", Tag.TAG_BYTE_ARRAY));
            // A non-empty entity list in any sampled chunk shows that mob spawning ran.
            entities |= !chunk.getList("entities", Tag.TAG_COMPOUND).isEmpty();
        }
        assertTrue(seen.containsAll(Set.of("minecraft:stone", "minecraft:water", "minecraft:grass_block")), "" + seen);
        assertTrue(lit && entities);
        PreGenSaveFile record = PreGenSaveFile.load(level);
        assertEquals(64 * 64, record.doneChunks());
        // These are the two opposite corners worked out above, (1250 - 32, -32) and (1250 + 31,
        // 31).
        assertTrue(record.isDone(1218, -32) && record.isDone(1281, 31) && record.lastCompleted());
    }

    /** Starts {@code /pregen start 1} around block (x, 0) and returns what the command answered. */
    private static String start(int x, String command) throws InterruptedException {
        // The center is set first because start generates around the current center.
        TestServer.run("pregen center " + x + " 0");
        return TestServer.whenIdle(command);
    }

    @Test
    void statusShowsTheRunningTaskAndStartAndResetAreRefused() throws Exception {
        // With 512-block tiles the 1000-block area splits into 2 x 2 tiles of 1024 chunks each,
        // hence the "/4" in the log.
        configure("batch_size=512");
        try (LogLines log = new LogLines()) {
            start(60000, "pregen start 1");
            log.await("[1/4] (0.0%) Starting Tile");
            // Status is read while the first tile is still running, so every field must already be
            // filled in.
            String status = TestServer.run("pregen status");
            for (String field : List.of("Overall Progress:", "Completed Tiles: 0 / 4", "Processed Chunks:",
                    "World: minecraft:overworld | Center: [60000, 0]", "Overall Speed:", "Remaining ETA:",
                    "JVM RAM Usage:")) {
                assertTrue(status.contains(field), status);
            }
            assertTrue(TestServer.run("pregen start 1").contains("A pre-generation task is already currently running!"));
            assertTrue(TestServer.run("pregen reset").contains("Stop the running task before resetting its save file."));
            // Stops the run so that the next test does not find a task running.
            TestServer.run("pregen stop");
            log.await(CANCELLED);
        }
    }

    @Test
    void stoppedRunKeepsItsFinishedTileAndResumeDoesTheRest() throws Exception {
        configure("batch_size=512");
        ServerLevel level = TestServer.overworld();
        try (LogLines log = new LogLines()) {
            start(80000, "pregen start 1");
            log.await("[1/4] (0.0%) Starting Tile");
            // Stop waits for the current batch, so exactly the first tile of 1024 chunks is
            // finished and recorded.
            assertTrue(TestServer.run("pregen stop").contains("Task will stop after finishing current batch."));
            assertTrue(log.await(CANCELLED).contains("after 1/4 completed batches (1024/4096 chunks"));
            PreGenSaveFile record = PreGenSaveFile.load(level);
            assertEquals(1024, record.doneChunks());
            assertFalse(record.lastCompleted());

            // The center is moved away on purpose: resume must use the center stored in the
            // record, which is why the later answer still names [80000, 0].
            TestServer.run("pregen center 0 0");
            TestServer.whenIdle("pregen resume");
            log.await("All 4 batches (4096 Chunks) " + DONE);
            // Only the tile finished before the stop is skipped; the other three are generated.
            assertTrue(log.await("[1/4] Skipped Tile").contains("were already generated by Ultra Fast Pregen"));
            assertEquals(1, log.matching("Skipped Tile").size());
            assertEquals(4096, PreGenSaveFile.load(level).doneChunks());

            // A second resume says the area is done, yet it still walks all four tiles, skipping
            // each, and logs a second success line.
            assertTrue(TestServer.whenIdle("pregen resume").contains("(1k centered on [80000, 0]) already completed"));
            log.await("[4/4] Skipped Tile");
            log.await(DONE, 2);
        }
    }

    @Test
    void existingChunksAreKeptUnlessSkipExistingChunksIsOff() throws Exception {
        configure();
        try (LogLines log = new LogLines()) {
            start(100000, "pregen start 1");
            log.await("Generated and saved 4096 chunks");
            // Reset clears only the progress record; the chunks stay stored, so the next start
            // finds all 4096 of them.
            TestServer.whenIdle("pregen reset");
            TestServer.whenIdle("pregen start 1");
            assertTrue(log.await("[1/1] Skipped Tile").contains("all 4096 chunks already exist"));
            log.await("Generated and saved 0 chunks; kept 4096 chunks that already existed");
            TestServer.whenIdle("pregen reset");
            // Rewrites the settings file, replacing the earlier one, before the third start.
            configure("skip_existing_chunks=false");
            TestServer.whenIdle("pregen start 1");
            log.await("every chunk in the area is regenerated and overwritten");
            // The count argument waits for the second such line, since the first run already
            // logged one.
            log.await("Generated and saved 4096 chunks; kept 0", 2);
        }
    }

    @Test
    void featureEdgesCrossTileBorders() throws Exception {
        // Several tiles are needed, because features near a tile border write blocks into chunks
        // of another tile.
        configure("batch_size=512");
        try (LogLines log = new LogLines()) {
            start(120000, "pregen start 1");
            String edges = log.await("[Ultra Fast Pregen] Edges:");
            java.util.regex.Matcher counts = java.util.regex.Pattern.compile(
                    "Edges: (\\d+) feature blocks carried into later batches, (\\d+) merged").matcher(edges);
            assertTrue(counts.find() && Long.parseLong(counts.group(1)) > 0 && Long.parseLong(counts.group(2)) > 0,
                    edges);
            log.await(DONE);
        }
    }

    @Test
    void parallelStepsOffRunsStructuresCavesAndFeaturesOneChunkAtATime() throws Exception {
        // The batch size gives the run more than one tile, so it can be stopped after the first
        // one.
        configure("batch_size=512", "parallel_steps=false");
        try (LogLines log = new LogLines()) {
            start(140000, "pregen start 1");
            log.await("Structures, caves and features: one chunk at a time (parallel_steps=false)");
            log.await("[1/4] (0.0%) Starting Tile");
            TestServer.run("pregen stop");
            // The step line shows that the stages ran in waves on one thread, as the setting asks.
            assertTrue(log.await("[1/4] Step times:").contains("in 9 waves on one thread"));
            log.await(CANCELLED);
        }
    }

    @Test
    void tileThatFailsIsGeneratedAgainTheWayMinecraftDoes() throws Exception {
        configure("batch_size=512");
        // The hook throws before the feature step, so the fast paths fail on every tile.
        DynamicBatchPreGen.testFailureBeforeFeatures = batch -> {
            throw new IllegalStateException("test failure in tile " + batch);
        };
        try (LogLines log = new LogLines()) {
            start(160000, "pregen start 1");
            assertTrue(log.await("Batch failed on the fast paths: ").contains("test failure in tile 1"));
            TestServer.run("pregen stop");
            String steps = log.await("[1/4] Step times:");
            // After the failure the tile is generated again on the per-status path on one thread,
            // and still counts as completed.
            assertTrue(steps.contains("per-status path") && steps.contains("on one thread"), steps);
            assertTrue(log.await(CANCELLED).contains("after 1/4 completed batches"));
        }
    }

    @Test
    void tileWhoseSavingFailsStopsTheRunAndIsNotTakenForAFastPathFailure() throws Exception {
        configure("batch_size=512");
        Path regions = TestServer.get().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("region");
        try (LogLines log = new LogLines()) {
            start(220000, "pregen start 1");
            log.await("[1/4] (0.0%) Starting Tile");
            // the first tile's region file cannot be written
            Files.createDirectories(regions.resolve("r.428.-1.mca"));
            log.await("Saving tile 1 failed");
            assertTrue(log.await("Error during pre-generation: ").contains("Finishing a batch failed"));
            // A save failure must end the run with an error; it must not start the retry path used
            // when the fast paths fail.
            assertTrue(log.matching("Batch failed on the fast paths").isEmpty());
        }
    }

    @Test
    void netherIsGeneratedIntoItsOwnRegionFolder() throws Exception {
        configure();
        ServerLevel nether = TestServer.get().getLevel(Level.NETHER);
        // The nether's region files sit in their own DIM-1 folder.
        Path regions = TestServer.get().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("DIM-1").resolve("region");
        // cleanUp switches back to the overworld, so the change does not carry into later tests.
        TestServer.run("pregen world minecraft:the_nether");
        try (LogLines log = new LogLines()) {
            start(180000, "pregen start 1");
            log.await(DONE);
        }
        // 180000 / 16 = 11250, so the area spans chunks 11218 to 11281. Chunk 11264 / 32 = 352 is
        // in region 352, row 0.
        assertTrue(Files.exists(regions.resolve("r.352.0.mca")));
        CompoundTag chunk = stored(nether, 11264, 0);
        assertEquals("minecraft:full", chunk.getString("Status"));
        assertTrue(blocks(chunk).contains("minecraft:netherrack"));
        // The same position in the overworld has no stored chunk, so the run wrote only to the
        // nether.
        assertEquals(null, stored(TestServer.overworld(), 11264, 0));
    }

    @Test
    void profiledRunLeavesItsRecording() throws Exception {
        configure("batch_size=512");
        try (LogLines log = new LogLines()) {
            // The extra "profile" argument turns on the flight recorder for this run.
            start(200000, "pregen start 1 profile");
            log.await("Profiling this run with the flight recorder");
            TestServer.run("pregen stop");
            String written = log.await("[PreGen] Profile written to ");
            // Cuts the path out of the log line: it starts 11 characters after "written to "
            // begins and ends with ".jfr".
            Path recording = Path.of(written.substring(written.indexOf("written to ") + 11, written.indexOf(".jfr") + 4));
            // The recording file parses and holds at least one event.
            assertFalse(jdk.jfr.consumer.RecordingFile.readAllEvents(recording).isEmpty());
        }
    }
}
