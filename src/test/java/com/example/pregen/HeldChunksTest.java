/*
 * Runs /pregen start 1 on a separate world whose server already holds spawn chunks: full ones
 * within two chunks of 0, 0 and a ring at lower statuses, with an operator player at permission 2
 * and a player at permission 0. The tests share one server, level and log through static fields
 * and run in the order set by @Order. Test 1 keeps held full chunks. Test 2 finishes a held proto
 * chunk that run regenerated. Test 3 replaces held chunks with skip_existing_chunks=false, and
 * test 4 reads that run's boss bar from the log test 3 left open. Each run goes through pregen,
 * which writes the config, resets the save, sets the centre and waits for the completion line.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pregen.mixin.ChunkMapAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.Tag;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * {@code /pregen start 1} over the spawn chunks a server holds (full within 2 chunks of 0, 0, a ring at lower
 * statuses), on a world of its own with carol (permission 2) and dave (0) at spawn. In order: a run that keeps the
 * held full chunks, a held proto chunk that run regenerated, a run that replaces the held chunks, and its boss bar.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeldChunksTest {
    /**
     * Rewritten by each pregen call and deleted when the class ends.
     */
    private static final Path CONFIG = PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME);
    /**
     * Static because JUnit builds a new instance per test, while the ordered tests must share one
     * world.
     */
    private static DedicatedServer server;
    private static ServerLevel level;
    /** The log of the run that replaces the held chunks, read again by the boss bar's test. */
    private static LogLines replacing;

    /**
     * The world directory "held" keeps this server's chunks apart from the other tests' worlds.
     */
    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(PreGenMod.configDirectory);
        server = new DedicatedServer(FabricLoader.getInstance().getGameDir(), "held", TestServer.SEED);
        server.start();
        server.addPlayer("carol", 2);
        server.addPlayer("dave", 0);
        level = server.getLevel(Level.OVERWORLD);
    }

    @AfterAll
    static void stop() throws Exception {
        // Null when test 3 never ran; closing it gives System.out back to the console.
        if (replacing != null) {
            replacing.close();
        }
        // The reset leaves no recorded progress behind for later tests on this world; whenIdle
        // first waits for any run still ending.
        whenIdle("pregen reset");
        server.stop();
        Files.deleteIfExists(CONFIG);
    }

    /** Runs a command as an operator once the task before it (maybe another test's) has ended. */
    private static void whenIdle(String command) throws InterruptedException {
        List<String> answer = new ArrayList<>();
        // Sent again every 100 ms as long as the reply says a task is running or contains "Stop
        // the".
        do {
            answer.clear();
            Thread.sleep(100);
            server.runCommand(server.createCommandSourceStack(4, answer::add), command);
        } while (answer.toString().contains("already currently running") || answer.toString().contains("Stop the"));
    }

    /** Runs {@code /pregen start 1} around 0, 0 with these settings and waits until it completed. */
    private static void pregen(LogLines log, String settings) throws Exception {
        // The whole file is replaced, so settings from an earlier run never carry over; the
        // vanilla pipeline is always forced.
        Files.writeString(CONFIG, "terrain_pipeline=vanilla\n" + settings);
        // Reset, then centre, then start: the start uses the centre just set and does not build on
        // an earlier run's progress.
        whenIdle("pregen reset");
        whenIdle("pregen center 0 0");
        whenIdle("pregen start 1");
        // LogLines.await gives up after ten minutes with an AssertionError.
        log.await("completed successfully");
    }

    private static <T> T onServer(Supplier<T> task) {
        // Runs the task on the server thread and blocks the test thread for its result, so chunk
        // changes do not race the server tick.
        return server.submit(task).join();
    }

    /** The sky and block light the engine keeps for each section of a chunk. */
    private static byte[][] light(int x, int z) {
        // Two entries per section: even indices hold sky light, odd ones block light, and i / 2 is
        // the section index.
        byte[][] light = new byte[2 * level.getSectionsCount()][];
        for (int i = 0; i < light.length; i++) {
            light[i] = level.getChunkSource().getLightEngine().getLightSection(i % 2 == 0, new ChunkPos(x, z), i / 2);
        }
        return light;
    }

    /** The blocks of a chunk the server holds that differ from the pregen's save of it, as "x y z held saved". */
    private static List<String> differences(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        // Decodes the pregen's stored copy of the chunk into a ProtoChunk; orElseThrow fails the
        // test if nothing was saved at pos.
        ProtoChunk saved = ChunkSerializer.read(level, level.getPoiManager(), null, pos,
                WorldChunkIO.forLevel(level).load(pos.toLong()).join().orElseThrow());
        List<String> differ = new ArrayList<>();
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
            // i packs x into its low four bits and z into the next four: i = 37 is x 5, z 2.
            for (int i = 0; i < 256; i++) {
                BlockPos at = new BlockPos(pos.getMinBlockX() + (i & 15), y, pos.getMinBlockZ() + (i >> 4));
                // Compares blocks, not states, so differences only in block properties are not
                // reported.
                if (chunk.getBlockState(at).getBlock() != saved.getBlockState(at).getBlock()) {
                    differ.add(at.getX() + " " + y + " " + at.getZ() + " " + chunk.getBlockState(at) + " "
                            + saved.getBlockState(at));
                }
            }
        }
        return differ;
    }

    @Test
    @Order(1)
    void keptHeldFullChunksAreCountedAsExistingNotSentAndKeepTheirLight() throws Exception {
        LevelChunk spawn = level.getChunkSource().getChunkNow(0, 0);
        BlockPos marker = new BlockPos(8, 190, 8);
        // A stone high in the air marks the held chunk, so a replaced chunk would show at once.
        onServer(() -> spawn.setBlockState(marker, Blocks.STONE.defaultBlockState(), false));
        // Relit before the snapshot, so the stored light already includes the marker.
        level.getChunkSource().getLightEngine().lightChunk(spawn, true).join();
        byte[][] light = light(0, 0);
        try (LogLines log = new LogLines()) {
            pregen(log, "");
            // The 1k area has 64 × 64 = 4096 chunks; the 25 full spawn chunks (5 × 5) are kept,
            // leaving 4071 generated.
            assertTrue(log.await("Generated and saved 4071 chunks").contains("kept 25 chunks"));
            // No chunk packet reached any player, because nothing held was replaced.
            assertEquals(List.of(), log.matching(": chunk ["));
            // this run's boss bar is gone before the next run shows its own
            log.await("to carol: ClientboundBossEventPacket[operation=remove");
        }
        // Same object, marker still there, light unchanged: the kept chunk was not touched.
        assertSame(spawn, level.getChunkSource().getChunkNow(0, 0));
        assertSame(Blocks.STONE, spawn.getBlockState(marker).getBlock());
        assertTrue(Arrays.deepEquals(light, light(0, 0)));
    }

    @Test
    @Order(2)
    void heldProtoChunkRegeneratedByThePregenIsOnlyLitAndMadeFull() {
        // Chunk 6, 0 lies in the ring of lower statuses; its holder's latest chunk is read on the
        // server thread.
        ChunkAccess held = onServer(() -> ((ChunkMapAccessor) level.getChunkSource().chunkMap)
                .pregen$getUpdatingChunk(ChunkPos.asLong(6, 0)).getLatestChunk());
        ProtoChunk proto = assertInstanceOf(ProtoChunk.class, held);
        // The pregen saved it as full but left it a ProtoChunk marked regenerated, so the server
        // has no LevelChunk for it yet.
        assertTrue(((RegeneratedChunk) proto).pregen$isRegenerated());
        assertEquals(ChunkStatus.FULL, proto.getPersistedStatus());
        assertNull(level.getChunkSource().getChunkNow(6, 0));
        // a glowstone deep down: generating again would overwrite it, lighting makes it shine
        int y = -40;
        // Climbs from y -40 to the first block that is neither air nor fluid at x 104, z 8, inside
        // chunk 6, whose blocks run 96..111.
        while (proto.getBlockState(new BlockPos(104, y, 8)).isAir()
                || !proto.getBlockState(new BlockPos(104, y, 8)).getFluidState().isEmpty()) {
            y++;
        }
        BlockPos marker = new BlockPos(104, y, 8);
        onServer(() -> proto.setBlockState(marker, Blocks.GLOWSTONE.defaultBlockState(), false));
        // Asking for FULL with load true promotes the held proto chunk to a LevelChunk.
        LevelChunk full = assertInstanceOf(LevelChunk.class,
                level.getChunkSource().getChunk(6, 0, ChunkStatus.FULL, true));
        // The saved copy differs only by the glowstone, so promotion lit the chunk and made it
        // full without generating it again.
        List<String> differ = differences(full);
        assertTrue(differ.size() == 1 && differ.get(0).startsWith("104 " + y + " 8 minecraft:glowstone"), "" + differ);
        byte[] blockLight = light(6, 0)[2 * full.getSectionIndex(marker.getY()) + 1];
        // Packs y, z and x into a 12-bit index; two light values share a byte, an odd index taking
        // the high nibble. With low bits y 3, z 8, x 8, index 904 is the low nibble of byte 452.
        int index = (marker.getY() & 15) << 8 | (marker.getZ() & 15) << 4 | marker.getX() & 15;
        // Glowstone gives off light 15, so its own block reads 15 only after lighting ran.
        assertEquals(15, blockLight[index >> 1] >> ((index & 1) << 2) & 15);
        // The promoted chunk holds as many entities as the saved chunk lists.
        assertEquals(WorldChunkIO.forLevel(level).load(ChunkPos.asLong(6, 0)).join().orElseThrow()
                .getList("entities", Tag.TAG_COMPOUND).size(), full.getEntities().size());
    }

    @Test
    @Order(3)
    void heldChunksAreReplacedInPlaceAndResentWhileKeptOnesKeepTheirLight() throws Exception {
        // a full chunk just outside the area (chunks -32..31): the run keeps it
        LevelChunk outside = (LevelChunk) level.getChunkSource().getChunk(32, 0, ChunkStatus.FULL, true);
        byte[][] outsideLight = light(32, 0);
        // Every spawn chunk within SPAWN_RADIUS of 0, 0, collected before the run so their
        // identity can be compared after it.
        List<LevelChunk> spawn = new ArrayList<>();
        for (int x = -DedicatedServer.SPAWN_RADIUS; x <= DedicatedServer.SPAWN_RADIUS; x++) {
            for (int z = -DedicatedServer.SPAWN_RADIUS; z <= DedicatedServer.SPAWN_RADIUS; z++) {
                spawn.add(level.getChunkSource().getChunkNow(x, z));
            }
        }
        replacing = new LogLines();
        // With skipping turned off, held chunks inside the area must be replaced.
        pregen(replacing, "skip_existing_chunks=false\n");
        for (LevelChunk chunk : spawn) {
            // The held object stays the same, its blocks now equal the saved ones, and both
            // players were sent the chunk, whatever their permission.
            assertSame(chunk, level.getChunkSource().getChunkNow(chunk.getPos().x, chunk.getPos().z));
            assertEquals(List.of(), differences(chunk), chunk.getPos().toString());
            for (String player : List.of("carol", "dave")) {
                assertFalse(replacing.matching("to " + player + ": chunk " + chunk.getPos()).isEmpty());
            }
        }
        // Chunk 32, 0 lies outside the area: same object, same light.
        assertSame(outside, level.getChunkSource().getChunkNow(32, 0));
        assertTrue(Arrays.deepEquals(outsideLight, light(32, 0)));
    }

    @Test
    @Order(4)
    void bossBarShowsOperatorsTheFinalStateAndGoes() throws Exception {
        // Waits until the operator's bar is removed, which can come after the completion line test
        // 3 waited for.
        replacing.await("to carol: ClientboundBossEventPacket[operation=remove");
        List<String> shown = replacing.matching("to carol: ClientboundBossEventPacket");
        assertTrue(shown.get(0).contains("operation=add"), shown.get(0));
        // The entry before the remove is the bar's last update: finished, with progress 1.0.
        String last = shown.get(shown.size() - 2);
        assertTrue(last.contains("name=Ultra Fast Pregen: done in") && last.contains("progress=1.0"), last);
        // The permission-0 player never got any boss bar packet.
        assertEquals(List.of(), replacing.matching("to dave: ClientboundBossEventPacket"));
    }
}
