/*
 * Checks the per-dimension progress record. One test saves a record with PreGenSaveFile.load,
 * markDone, setLastRun and save, then loads it back with the same seed and with a different one.
 * The other moves a saved file to the legacy name and checks that loading through the level
 * renames it. The record keeps the done chunks and the last run's world, center and completion
 * flag.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The per-dimension progress file: what is saved comes back, for this seed only. */
class PreGenSaveFileTest {
    @TempDir
    Path dir;

    @Test
    void savedProgressComesBackForTheSameSeedOnly() throws Exception {
        Path file = dir.resolve("data").resolve(PreGenSaveFile.FILE_NAME);
        // Nothing exists at this path yet, so loading gives an empty record for seed 42.
        PreGenSaveFile saved = PreGenSaveFile.load(file, 42L);
        List<ChunkPos> done = new java.util.ArrayList<>(List.of(new ChunkPos(-1, 5), new ChunkPos(40, -33)));
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                // Two scattered chunks plus a 32 x 32 block from (64, 0) to (95, 31): 2 + 1024 =
                // 1026 done chunks.
                done.add(new ChunkPos(64 + x, z));
            }
        }
        saved.markDone(done);
        // The arguments come back as lastWorldK, lastCenterX, lastCenterZ and lastCompleted.
        saved.setLastRun(3, -200, 700, true);
        saved.save();

        PreGenSaveFile loaded = PreGenSaveFile.load(file, 42L);
        assertFalse(loaded.seedChanged());
        assertEquals(1026, loaded.doneChunks());
        // (5, -1) is (-1, 5) with its coordinates swapped, so it must not count as done.
        assertTrue(loaded.isDone(-1, 5) && loaded.isDone(40, -33) && loaded.isDone(95, 31) && !loaded.isDone(5, -1));
        assertTrue(loaded.hasLastRun() && loaded.lastCompleted());
        assertEquals(List.of(3, -200, 700), List.of(loaded.lastWorldK(), loaded.lastCenterX(), loaded.lastCenterZ()));

        // Under another seed the saved record is dropped: no chunks and no last run come back.
        PreGenSaveFile otherWorld = PreGenSaveFile.load(file, 43L);
        assertTrue(otherWorld.seedChanged());
        assertEquals(0, otherWorld.doneChunks());
        assertFalse(otherWorld.hasLastRun());
    }

    @Test
    void legacyFileIsRenamedOnLoad() throws Exception {
        ServerLevel level = TestServer.overworld();
        Path file = PreGenSaveFile.fileFor(level);
        PreGenSaveFile old = PreGenSaveFile.load(file, TestServer.SEED);
        old.setLastRun(1, 16, 16, false);
        old.save();
        Path legacy = file.resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME);
        // The saved file is moved to the legacy name so that only the legacy file exists before
        // the load.
        Files.move(file, legacy);
        try {
            PreGenSaveFile loaded = PreGenSaveFile.load(level);
            assertTrue(loaded.hasLastRun() && Files.exists(file) && !Files.exists(legacy));
            assertEquals(16, loaded.lastCenterX());
        } finally {
            // Deleting in finally keeps this record away from other tests on the same server.
            PreGenSaveFile.delete(level);
        }
    }
}
