/*
 * Checks how PreGenConfig.load reads the settings file from a temporary folder, given a CPU count
 * and a sink for warnings. An existing file keeps its own text and gains only the keys it lacks. A
 * file under the legacy properties name is moved to the current name. Values that are out of range
 * or do not parse fall back to defaults, with one warning apiece.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading {@code ultrafastpregen.conf}: old files, legacy names and values that do not parse. */
class PreGenConfigTest {
    /**
     * JUnit gives each test a fresh empty folder, so no test reads another's file.
     */
    @TempDir
    Path dir;

    @Test
    void oldFileGetsTheMissingKeysAppended() throws Exception {
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), "# mine\nbatch_size=700\n");
        // The second argument is the CPU count; it only shows up when threads falls back, as in
        // the third test.
        PreGenConfig config = PreGenConfig.load(dir, 4, message -> { });
        String file = Files.readString(dir.resolve(PreGenConfig.FILE_NAME));
        assertEquals(700, config.batchSizeBlocks);
        // The user's lines stay first and unchanged, the missing keys are appended after them, and
        // batch_size is not written again with a default.
        assertTrue(file.startsWith("# mine\nbatch_size=700\n") && file.contains("\nthreads=max\n")
            && file.contains("\nterrain_pipeline=auto\n") && !file.contains("batch_size=1000"), file);
    }

    @Test
    void legacyFileIsMigrated() throws Exception {
        Files.writeString(dir.resolve("inmemory-pregen.properties"), "threads=2\n");
        PreGenConfig config = PreGenConfig.load(dir, 4, message -> { });
        assertEquals(2, config.threads);
        // An explicit thread count clears the flag that marks the count as taken from the CPUs.
        assertFalse(config.threadsFromCpuCount);
        assertFalse(Files.exists(dir.resolve("inmemory-pregen.properties")));
        assertTrue(Files.readString(dir.resolve(PreGenConfig.FILE_NAME)).startsWith("threads=2\n"));
    }

    @Test
    void valuesOutOfRangeOrNotNumbersFallBackWithAWarning() throws Exception {
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME),
            "batch_size=100\nthreads=lots\nparallel_features=sometimes\nskip_existing_chunks=maybe\n");
        List<String> warnings = new ArrayList<>();
        PreGenConfig config = PreGenConfig.load(dir, 6, warnings::add);
        assertEquals(PreGenConfig.DEFAULT_BATCH_SIZE, config.batchSizeBlocks);
        // Threads is unreadable, so the CPU count passed in, 6, is used and flagged as such.
        assertEquals(6, config.threads);
        assertTrue(config.threadsFromCpuCount && !config.alwaysParallelFeatures && config.skipExistingChunks);
        // One warning per bad line; the keys absent from the file add none.
        assertEquals(4, warnings.size(), warnings.toString());

        // A batch size that is no number and a thread count that is too large each fall back in
        // the same way.
        Files.writeString(dir.resolve(PreGenConfig.FILE_NAME), "batch_size=big\nthreads=500\n");
        warnings.clear();
        config = PreGenConfig.load(dir, 6, warnings::add);
        assertEquals(PreGenConfig.DEFAULT_BATCH_SIZE, config.batchSizeBlocks);
        assertEquals(6, config.threads);
        assertEquals(2, warnings.size(), warnings.toString());
    }
}
