package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Replaces the contents of chunks the server holds in memory with freshly generated ones.
 */
final class LoadedChunkRegeneration {
    /**
     * Number of chunks replaced per server task. For example, 40 positions run as three tasks: 16,
     * 16 and 8 chunks.
     */
    private static final int SLICE = 16;
    /**
     * Applies to each wait on its own, so a whole run can take longer than this.
     */
    private static final long TIMEOUT_SECONDS = 120;

    private LoadedChunkRegeneration() {
    }

    static void apply(ServerLevel level, InMemoryChunkGrid grid) {
        apply(level, grid, LongSets.EMPTY_SET, false);
    }

    /**
     * Regenerates the grid's core chunks except those in {@code keep} and, with
     * {@code keepFull}, except those already full in memory.
     */
    static void apply(ServerLevel level, InMemoryChunkGrid grid, LongSet keep, boolean keepFull) {
        apply(level, Arrays.stream(grid.getCorePositions())
                .filter(pos -> !keep.contains(pos)).toArray(), grid, keepFull);
    }

    /**
     * Regenerates exactly the chunks in {@code replaced}.
     */
    static void applyLit(ServerLevel level, InMemoryChunkGrid grid, LongSet replaced) {
        // keepFull is false here, so chunks already full in memory are replaced too.
        apply(level, replaced.toLongArray(), grid, false);
    }

    private static void apply(ServerLevel level, long[] positions, InMemoryChunkGrid grid, boolean keepFull) {
        MinecraftServer server = level.getServer();

        // Wait for any in-flight saves of these chunks before replacing them.
        CompletableFuture<Void> saves = await(server.submit(() -> {
            ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            List<CompletableFuture<?>> pending = new ArrayList<>();
            for (long pos : positions) {
                ChunkHolder holder = holder(map, pos);
                if (holder != null) {
                    pending.add(holder.getSaveSyncFuture());
                }
            }
            return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]));
        }), "server chunk list");
        // This waits for tasks that run on the server thread, so these methods must not be called
        // from the server thread. Doing so would block until the timeout.
        await(saves, "pending chunk saves");

        // Sliced so a single server task only replaces a few chunks at a time.
        for (int start = 0; start < positions.length; start += SLICE) {
            // If the server stops, the remaining slices are skipped quietly and already replaced
            // chunks stay replaced.
            if (!server.isRunning()) {
                return;
            }
            // Effectively final copies of the bounds, for use inside the task lambda.
            int from = start;
            int to = Math.min(positions.length, start + SLICE);

            // Holders are looked up again in each slice, so chunks unloaded in between
            // are simply skipped.
            await(server.submit(() -> {
                ChunkMapAccessor map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
                for (int i = from; i < to; i++) {
                    long pos = positions[i];
                    ChunkHolder holder = holder(map, pos);
                    ChunkAccess existing = holder == null ? null : holder.getLatestChunk();
                    // The full check runs on the holder's chunk before an imposter is unwrapped.
                    if (keepFull && WorldChunkIO.isFull(existing)) {
                        continue;
                    }
                    if (existing instanceof ImposterProtoChunk imposter) {
                        // The wrapped chunk is the one replaced, so the live-chunk path is taken
                        // for it.
                        existing = imposter.getWrapped();
                    }
                    if (existing == null) {
                        // Not loaded: nothing to replace in memory.
                        continue;
                    }
                    ProtoChunk generated = grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                    replace(level, existing, generated);
                }
                return null;
            }), "loaded chunk replacement");
        }
    }

    private static <T> T await(CompletableFuture<T> future, String what) {
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("Timed out waiting for " + what + " (is the server thread busy?)", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, e);
        } catch (ExecutionException e) {
            // Reports the task's own failure rather than the ExecutionException wrapper.
            throw new IllegalStateException(what + " failed", e.getCause());
        }
    }

    /** Looks the holder up among updating, visible and pending-unload chunks. */
    private static ChunkHolder holder(ChunkMapAccessor map, long pos) {
        // Updating holders are checked first, then visible ones, then those waiting to unload.
        ChunkHolder holder = map.pregen$getUpdatingChunk(pos);
        if (holder == null) {
            holder = map.pregen$getVisibleChunk(pos);
        }
        return holder != null ? holder : map.pregen$getPendingUnloads().get(pos);
    }

    private static boolean neighborsLoaded(ServerLevel level, ChunkPos pos) {
        ServerChunkCache chunks = level.getChunkSource();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                // getChunkNow only looks at chunks already loaded and does not load missing
                // neighbours.
                if (chunks.getChunkNow(pos.x + dx, pos.z + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies the generated chunk's contents into the held chunk, in place.
     */
    private static void replace(ServerLevel level, ChunkAccess held, ProtoChunk generated) {
        LevelChunk live = held instanceof LevelChunk chunk ? chunk : null;

        // Drop the old block entities.
        for (BlockPos pos : List.copyOf(held.getBlockEntitiesPos())) {
            held.removeBlockEntity(pos);
        }
        if (live != null) {
            live.clearAllBlockEntities();
        }

        // Copies the section references into the held array, up to the held chunk's section count.
        System.arraycopy(generated.getSections(), 0, held.getSections(), 0, held.getSections().length);

        // A live chunk only takes the heightmaps a full chunk keeps.
        for (var entry : generated.getHeightmaps()) {
            // A proto chunk takes every generated heightmap.
            if (live == null || ChunkStatus.FULL.heightmapsAfter().contains(entry.getKey())) {
                held.setHeightmap(entry.getKey(), entry.getValue().getRawData());
            }
        }
        held.setAllStarts(generated.getAllStarts());
        held.setAllReferences(generated.getAllReferences());
        held.setBlendingData(null);
        held.setInhabitedTime(0);
        System.arraycopy(generated.getPostProcessing(), 0, held.getPostProcessing(), 0, held.getPostProcessing().length);
        held.initializeLightSources();
        held.setLightCorrect(generated.isLightCorrect());

        if (live != null) {
            // This chunk is only a source of converted block entities and ticks. It is never put
            // into the level.
            final LevelChunk fresh = new LevelChunk(level, generated, null);

            // Both chunks unpack their ticks at the current game time before any ticks are read or
            // scheduled.
            fresh.unpackTicks(level.getGameTime());
            live.unpackTicks(level.getGameTime());

            // Clear the scheduled ticks the old chunk left in the level.
            ChunkPos pos = live.getPos();
            // Covers the whole column from the minimum build height to the top block, both
            // inclusive.
            BoundingBox bounds = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(),
                    pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
            level.getBlockTicks().clearArea(bounds);
            level.getFluidTicks().clearArea(bounds);

            fresh.getBlockEntities().values().forEach(live::setBlockEntity);
            generated.getBlockEntityNbts().values().forEach(held::setBlockEntityNbt);

            ((LevelChunkTicks<Block>) fresh.getBlockTicks()).getAll()
                    .forEach(live.getBlockTicks()::schedule);
            ((LevelChunkTicks<Fluid>) fresh.getFluidTicks()).getAll()
                    .forEach(live.getFluidTicks()::schedule);
            // Runs after all new block entities are set, so each one is registered.
            live.registerAllBlockEntitiesAfterLevelLoad();

            for (int i = 0; i < live.getSections().length; i++) {
                level.getPoiManager().checkConsistencyWithBlocks(
                        SectionPos.of(pos, live.getSectionYFromSectionIndex(i)), live.getSections()[i]);
            }

            // Post-processing only runs with all neighbours loaded.
            if (neighborsLoaded(level, pos)) {
                live.postProcessGeneration();
            }

            // Resend the chunk to the players tracking it.
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    live, level.getChunkSource().getLightEngine(), null, null);
            level.getChunkSource().chunkMap.getPlayers(pos, false)
                    .forEach(player -> player.connection.send(packet));
        } else {
            generated.getBlockEntities().values().forEach(held::setBlockEntity);
            generated.getBlockEntityNbts().values().forEach(held::setBlockEntityNbt);
            // The server skips the spawn step of a regenerated chunk: it takes the generated mobs.
            ((ProtoChunk) held).getEntities().clear();
            ((ProtoChunk) held).getEntities().addAll(generated.getEntities());
            // Give the proto chunk the light engine, mark it regenerated and promote it to FULL.
            ((ProtoChunk) held).setLightEngine(level.getChunkSource().getLightEngine());
            ((RegeneratedChunk) held).pregen$markRegenerated();
            ((ProtoChunk) held).setPersistedStatus(ChunkStatus.FULL);
        }

        // Marks the chunk dirty so the next save writes the replaced contents.
        held.setUnsaved(true);
    }
}
