package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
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
    private static final String DONE = "completed successfully";
    private static final String CANCELLED = "Pre-generation was cancelled";

    @AfterEach
    void cleanUp() throws Exception {
        DynamicBatchPreGen.testFailureBeforeFeatures = null;
        TestServer.run("pregen world minecraft:overworld");
        TestServer.run("pregen center 0 0");
        TestServer.run("pregen reset");
        Files.deleteIfExists(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME));
    }

    /** Writes the settings file, per-status terrain and the given lines. */
    private static void configure(String... lines) throws Exception {
        Files.createDirectories(PreGenMod.configDirectory);
        Files.writeString(PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME),
                "terrain_pipeline=vanilla\n" + String.join("\n", lines) + "\n");
    }

    /** A stored chunk's data, as the level's storage hands it out. */
    private static CompoundTag stored(ServerLevel level, int chunkX, int chunkZ) {
        return WorldChunkIO.forLevel(level).load(ChunkPos.asLong(chunkX, chunkZ)).join().orElse(null);
    }

    /** The block names in a stored chunk's palettes. */
    private static Set<String> blocks(CompoundTag chunk) {
        Set<String> names = new HashSet<>();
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
        TestServer.run("pregen center 20000 0");
        try (LogLines log = new LogLines()) {
            TestServer.run("pregen start 1");
            log.await(DONE);
            String steps = log.await("[1/1] Step times:");
            assertTrue(steps.contains("Structure Starts & References") && steps.contains("Features Decoration")
                    && steps.contains("Lighting") && steps.contains("Mob Spawning"), steps);
            assertTrue(log.await("[1/1] Completed Tile").contains("(4096/4096 chunks)"));
            log.await("to alice: ClientboundBossEventPacket[operation=add");
            assertTrue(log.matching("to bob: ClientboundBossEventPacket").isEmpty());
        }
        ServerLevel level = TestServer.overworld();
        Set<String> seen = new HashSet<>();
        boolean lit = false;
        boolean entities = false;
        for (int x = 1220; x < 1280; x += 7) {
            CompoundTag chunk = stored(level, x, 0);
            assertNotNull(chunk, "chunk " + x + ", 0");
            assertEquals("minecraft:full", chunk.getString("Status"));
            seen.addAll(blocks(chunk));
            lit |= chunk.getList("sections", Tag.TAG_COMPOUND).stream()
                    .anyMatch(section -> ((CompoundTag) section).contains("SkyLight", Tag.TAG_BYTE_ARRAY));
            entities |= !chunk.getList("entities", Tag.TAG_COMPOUND).isEmpty();
        }
        assertTrue(seen.containsAll(Set.of("minecraft:stone", "minecraft:water", "minecraft:grass_block")), "" + seen);
        assertTrue(lit && entities);
        PreGenSaveFile record = PreGenSaveFile.load(level);
        assertEquals(64 * 64, record.doneChunks());
        assertTrue(record.isDone(1218, -32) && record.isDone(1281, 31) && record.lastCompleted());
    }
}
