/*
 * Runs /pregen subcommands that generate nothing through TestServer.run and checks the replies,
 * the config file and the save file. run defaults to an operator, while the permission test passes
 * a level of its own. After each test the world and centre go back to overworld and 0, 0, and the
 * config and save file are deleted, so every test starts from defaults with no record.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The {@code /pregen} jobs that need no generation, typed into the stand-in server as an operator; first, while no
 * task has run yet.
 */
@Order(1)
class PreGenCommandTest {
    private static Path configFile() {
        return PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME);
    }

    @AfterEach
    void restoreSelection() throws Exception {
        // The selection lives on the server, not in files, so it is set back by command.
        TestServer.run("pregen world minecraft:overworld");
        TestServer.run("pregen center 0 0");
        Files.deleteIfExists(configFile());
        Files.deleteIfExists(PreGenSaveFile.fileFor(TestServer.overworld()));
    }

    @Test
    void setShowsEverySetting() {
        // Defaults: batch size 1000, threads max with the processor count, parallel features auto,
        // skipping existing chunks on.
        String shown = TestServer.run("pregen set");
        assertTrue(shown.contains("batch_size=1000 | threads=max (")
            && shown.contains("parallel_features=auto | skip_existing_chunks=true"), shown);
    }

    @Test
    void setRewritesOnlyItsOwnLine() throws Exception {
        // The plain set must leave a config file, since readAllLines below would throw without
        // one.
        TestServer.run("pregen set");
        List<String> before = Files.readAllLines(configFile(), StandardCharsets.UTF_8);
        String[][] cases = {
            {"batch_size 600", "batch_size=600"}, {"threads 3", "threads=3"}, {"threads max", "threads=max"},
            {"parallel_features always", "parallel_features=always"},
            {"parallel_features auto", "parallel_features=auto"},
            {"skip_existing_chunks false", "skip_existing_chunks=false"},
            {"skip_existing_chunks true", "skip_existing_chunks=true"},
        };
        // For each case the reply names the line and the file, the file keeps its line count, and
        // only the line for that key changes.
        for (String[] c : cases) {
            assertTrue(TestServer.run("pregen set " + c[0]).contains(c[1] + " saved in config/ultrafastpregen.conf"));
            List<String> after = Files.readAllLines(configFile(), StandardCharsets.UTF_8);
            assertEquals(before.size(), after.size(), c[0]);
            for (int i = 0; i < before.size(); i++) {
                // The key includes '=', so a line is matched by its whole key and not by a longer
                // key that starts with the same text.
                String key = c[1].substring(0, c[1].indexOf('=') + 1);
                assertEquals(before.get(i).startsWith(key) ? c[1] : before.get(i), after.get(i), c[0]);
            }
            // Each case is compared with the state the case before it left.
            before = after;
        }
        // batch_size=600 from the first case survives all later changes to other keys.
        assertTrue(TestServer.run("pregen set").contains("batch_size=600 | threads=max"));
    }

    @Test
    void batchSizeBelowItsRangeIsRefused() throws Exception {
        String refused = TestServer.run("pregen set batch_size 100");
        // 512 is the argument's minimum, so the command is refused before any config file is
        // written.
        assertTrue(refused.contains("Integer must not be less than 512, found 100"), refused);
        assertFalse(Files.exists(configFile()));
    }

    @Test
    void valueBrokenByHandFallsBackToItsDefault() throws Exception {
        TestServer.run("pregen set threads 3");
        // A hand-edited value that is not a number or max.
        Files.writeString(configFile(), Files.readString(configFile()).replace("threads=3", "threads=lots"));
        String shown = TestServer.run("pregen set");
        // The bad value is shown as the default, max, with the machine's processor count.
        assertTrue(shown.contains("threads=max (" + Runtime.getRuntime().availableProcessors() + ")"), shown);
    }

    @Test
    void worldAndCenterAreShownAndChanged() {
        assertTrue(TestServer.run("pregen world").contains("Next start: world"));
        assertTrue(TestServer.run("pregen world minecraft:the_nether")
            .contains("Next /pregen start generates in minecraft:the_nether."));
        // The centre is given in blocks and shown back as a block pair.
        assertTrue(TestServer.run("pregen center 1000 -500")
            .contains("Next /pregen start is centered on block [1000, -500]."));
        String shown = TestServer.run("pregen center");
        assertTrue(shown.contains("world minecraft:the_nether, center [1000, -500]"), shown);
    }

    @Test
    void unknownDimensionIsRefused() {
        String refused = TestServer.run("pregen world minecraft:the_moon");
        // The reply names the unknown dimension and does not confirm any new selection.
        assertTrue(refused.contains("minecraft:the_moon") && !refused.contains("Next /pregen start"), refused);
    }

    @Test
    void statusWhileIdle() {
        String status = TestServer.run("pregen status");
        assertTrue(status.contains("Status: Idle") && status.contains("Next start: world"), status);
    }

    @Test
    void stopWithNothingRunning() {
        // The whole reply is compared, prefix included.
        assertEquals("[PreGen] No active pre-generation task is running.", TestServer.run("pregen stop"));
    }

    @Test
    void resetForgetsTheSaveFile() throws Exception {
        // The first reset only reports that no save file exists.
        assertTrue(TestServer.run("pregen reset").contains("minecraft:overworld has no Ultra Fast Pregen save file"));
        Path file = PreGenSaveFile.fileFor(TestServer.overworld());
        PreGenSaveFile record = PreGenSaveFile.load(file, TestServer.SEED);
        record.setLastRun(2, 0, 0, false);
        record.save();
        // Once a record exists, reset deletes its file.
        assertTrue(TestServer.run("pregen reset").contains("Forgot Ultra Fast Pregen's progress in minecraft:overworld"));
        assertFalse(Files.exists(file));
    }

    @Test
    void resumeNeedsARunRecordedForThisSeed() throws Exception {
        String refusal = "No earlier Ultra Fast Pregen run is recorded in minecraft:overworld";
        assertTrue(TestServer.run("pregen resume").contains(refusal));
        // A record saved for another seed counts as no run for this world.
        PreGenSaveFile other = PreGenSaveFile.load(PreGenSaveFile.fileFor(TestServer.overworld()), TestServer.SEED + 1);
        other.setLastRun(2, 0, 0, false);
        other.save();
        assertTrue(TestServer.run("pregen resume").contains(refusal));
    }

    @Test
    void startPastTheWorldLimitIsRefused() {
        // With a 100k area the edge lies 50,000 blocks from the centre, at 30,040,000, beyond
        // ±29,999,984.
        TestServer.run("pregen center 29990000 0");
        String refused = TestServer.run("pregen start 100");
        assertTrue(refused.contains("A 100k area centered on [29990000, 0] reaches past the world limit of ±29999984."),
            refused);
        // The refused start left no task running.
        assertTrue(TestServer.run("pregen status").contains("Status: Idle"));
    }

    @Test
    void pregenNeedsPermissionLevelTwo() {
        // Level 1 does not get the status reply; level 2 is the lowest that does.
        assertFalse(TestServer.run(1, "pregen status").contains("Idle"));
        assertTrue(TestServer.run(2, "pregen status").contains("Idle"));
    }
}
