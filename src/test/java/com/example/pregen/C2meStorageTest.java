/*
 * Checks two things through the C2ME IO worker class. A whole server started on that worker saves
 * the full area to plain region files. Chunk saves still queued in the worker are kept when they
 * are already full and replaced by the pregen's write otherwise. A third test checks that any
 * other IOWorker subclass is refused when WorldChunkIO is built. Each check reads the result back
 * with Minecraft's own IOWorker, so what is checked is what reached the region files.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import c2me.standin.C2meIOWorker;

import com.example.pregen.mixin.ChunkStorageAccessor;
import com.mojang.datafixers.util.Either;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Saving through C2ME's IO worker (the server stand-in's {@code --io-worker c2me}), and refusing a worker that is
 * neither Minecraft's nor C2ME's.
 */
class C2meStorageTest {
    /**
     * Shared by the C2ME worker that writes and the plain IOWorker that reads back, so both
     * address the same region layout.
     */
    private static final RegionStorageInfo INFO = new RegionStorageInfo("c2me", "minecraft:overworld", "chunk");
    @TempDir
    Path dir;

    @Test
    @Timeout(value = 10, unit = TimeUnit.MINUTES)
    void startOnAC2meWorldSavesTheAreaToItsRegionFiles() throws Exception {
        // The config file forces the vanilla terrain pipeline for this run; it is deleted in the
        // finally block.
        Path config = PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME);
        Files.createDirectories(PreGenMod.configDirectory);
        Files.writeString(config, "terrain_pipeline=vanilla\n");
        Path game = FabricLoader.getInstance().getGameDir();
        DedicatedServer server = new DedicatedServer(game, "c2me", TestServer.SEED);
        // The property must be set before start, because the chunk storage reads it then; it is
        // cleared right after start so other servers in the same JVM get the default worker, and
        // again in finally in case start fails.
        System.setProperty(ChunkStorage.IO_WORKER, "c2me");
        try (LogLines log = new LogLines()) {
            server.start();
            System.clearProperty(ChunkStorage.IO_WORKER);
            // Proves the property took effect: the overworld's chunk map really holds a
            // C2meIOWorker.
            assertTrue(((ChunkStorageAccessor) server.getLevel(Level.OVERWORLD).getChunkSource().chunkMap)
                .pregen$getWorker() instanceof C2meIOWorker);
            List<String> answers = new java.util.ArrayList<>();
            do {
                // the task of another test's run may still be ending
                answers.clear();
                Thread.sleep(100);
                server.runCommand(server.createCommandSourceStack(4, answers::add), "pregen start 1");
            } while (String.join("", answers).contains("already currently running"));
            // Polls every 200 ms; any "Error during pre-generation" line fails the test at once
            // instead of waiting for the ten-minute timeout.
            while (log.matching("completed successfully").isEmpty()) {
                assertEquals(List.of(), log.matching("Error during pre-generation"));
                Thread.sleep(200);
            }
        } finally {
            System.clearProperty(ChunkStorage.IO_WORKER);
            server.stop();
            Files.deleteIfExists(config);
        }
        // Opened only after server.stop, so the server's own worker has finished writing.
        IOWorker regions = new IOWorker(INFO, game.resolve("c2me/region"), false);
        // A 1k area around 0, 0 covers chunks -32..31 on each axis, 4096 chunks; each must be
        // stored with status full, and a failure names its coordinates.
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                assertEquals("minecraft:full", regions.loadAsync(new ChunkPos(x, z)).join().orElseThrow()
                    .getString("Status"), x + ", " + z);
            }
        }
        regions.close();
    }

    @Test
    void queuedSavesAreKeptWhenFullAndReplacedOtherwise() throws Exception {
        IOWorker worker = new C2meIOWorker(INFO, dir, false);
        WorldChunkIO io = new WorldChunkIO(worker);
        // Hold C2ME's executor, so that both saves are still queued when the write's batch runs.
        CompletableFuture<Void> holding = new CompletableFuture<>();
        CompletableFuture<Void> release = new CompletableFuture<>();
        // This task completes holding and then blocks on release, keeping C2ME's executor busy
        // until the test lets it go.
        C2meStorage.of(worker).submit(() -> {
            holding.complete(null);
            return Either.left(release.join());
        });
        holding.join();
        // Two queued saves: chunk 0, 0 already full with stone, chunk 1, 0 only at carvers with
        // stone.
        worker.store(new ChunkPos(0, 0), WorldChunkIOTest.chunk("minecraft:full", "minecraft:stone"));
        worker.store(new ChunkPos(1, 0), WorldChunkIOTest.chunk("minecraft:carvers", "minecraft:stone"));
        WorldChunkIO.PendingWrite write = io.write(List.of(
            WorldChunkIOTest.encoded(0, 0, WorldChunkIOTest.chunk("minecraft:full", "minecraft:dirt")),
            WorldChunkIOTest.encoded(1, 0, WorldChunkIOTest.chunk("minecraft:full", "minecraft:dirt"))), false);
        // Waits up to ten seconds for the common pool to go quiet before the executor is released.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        release.complete(null);
        WorldChunkIO.WriteResult result = write.done().join();
        // One written (1, 0, whose queued save was not full) and one skipped (0, 0, whose queued
        // full save wins).
        assertEquals(List.of(1, 1), List.of(result.written, result.skippedExisting));
        worker.close();

        IOWorker regions = new IOWorker(INFO, dir, false);
        for (int x = 0; x < 2; x++) {
            CompoundTag stored = regions.loadAsync(new ChunkPos(x, 0)).join().orElseThrow();
            // Tag type 10 is a compound; the first palette entry of the lowest section shows which
            // save won: stone at 0, 0, dirt at 1, 0.
            assertEquals(x == 0 ? "minecraft:stone" : "minecraft:dirt", stored.getList("sections", 10)
                .getCompound(0).getCompound("block_states").getList("palette", 10).getCompound(0).getString("Name"));
        }
        regions.close();
    }

    @Test
    void aWorkerNeitherMinecraftsNorC2mesIsRefused() {
        // An anonymous IOWorker subclass is neither Minecraft's nor C2ME's, so WorldChunkIO's
        // constructor must throw, and its message must name the ioSystem.replaceImpl setting.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
            () -> new WorldChunkIO(new IOWorker() { }));
        assertTrue(refused.getMessage().contains("ioSystem.replaceImpl"), refused.getMessage());
    }
}
