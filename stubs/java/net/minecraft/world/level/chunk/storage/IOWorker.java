package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.util.Either;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code IOWorker}: a level's chunk storage thread. Saves are queued in
 * {@code pendingWrites} (read and written on that thread only) and written to the region files one by one after
 * the task that queued them; loads see a queued save first. Non-final, as the mod casts it to its accessor.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public class IOWorker implements AutoCloseable {
    private final RegionFileStorage storage;
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final ExecutorService thread;

    public IOWorker(RegionStorageInfo info, Path folder, boolean sync) {
        this.storage = new RegionFileStorage(info, folder, sync);
        // Minecraft runs these tasks through a priority mailbox on a shared I/O pool, so loads go
        // ahead of queued saves; this single daemon thread runs every task in submission order.
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "IOWorker-" + info.dimension() + "-" + info.type());
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * For a worker that replaces this one (C2ME's): {@code storage} stays null and no thread is started, so the
     * replacement answers every public method; it reaches the region files through the helpers below.
     */
    protected IOWorker() {
        this.storage = null;
        this.thread = null;
    }

    protected static RegionFileStorage openRegions(RegionStorageInfo info, Path folder, boolean sync) {
        return new RegionFileStorage(info, folder, sync);
    }

    protected static CompoundTag readRegions(RegionFileStorage regions, ChunkPos pos) throws IOException {
        return regions.read(pos);
    }

    protected static void writeRegions(RegionFileStorage regions, ChunkPos pos, CompoundTag data) throws IOException {
        regions.write(pos, data);
    }

    protected static void closeRegions(RegionFileStorage regions) throws IOException {
        regions.close();
    }

    /** The chunk's data: its queued save if any, else what its region file holds. */
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            if (pending != null) {
                return Either.left(Optional.ofNullable(pending.data));
            }
            try {
                return Either.left(Optional.ofNullable(storage.read(pos)));
            } catch (IOException e) {
                return Either.right(e);
            }
        });
    }

    /** Queues the chunk's data for saving; completes once it is written. */
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        CompletableFuture<CompletableFuture<Void>> queued = submitTask(() -> {
            PendingStore pending = pendingWrites.computeIfAbsent(pos, p -> new PendingStore());
            pending.data = data;
            return Either.left(pending.result);
        });
        thread.execute(this::storePending);
        return queued.thenCompose(result -> result);
    }

    /** Writes the oldest queued save. */
    private void storePending() {
        Iterator<Map.Entry<ChunkPos, PendingStore>> queue = pendingWrites.entrySet().iterator();
        if (!queue.hasNext()) {
            return;
        }
        Map.Entry<ChunkPos, PendingStore> next = queue.next();
        queue.remove();
        try {
            storage.write(next.getKey(), next.getValue().data);
            next.getValue().result.complete(null);
        } catch (IOException | RuntimeException e) {
            next.getValue().result.completeExceptionally(e);
        }
    }

    /** Runs the task on the storage thread; a right result fails the future. */
    private <T> CompletableFuture<T> submitTask(Supplier<Either<T, Exception>> task) {
        return CompletableFuture.supplyAsync(() -> task.get().map(value -> value, e -> {
            throw e instanceof RuntimeException runtime ? runtime : new CompletionException(e);
        }), thread);
    }

    /** Writes every queued save, closes the region files and ends the thread. */
    @Override
    public void close() throws IOException {
        try {
            submitTask(() -> {
                try {
                    while (!pendingWrites.isEmpty()) {
                        storePending();
                    }
                    storage.close();
                    return Either.<Void, Exception>left(null);
                } catch (IOException e) {
                    return Either.<Void, Exception>right(e);
                }
            }).join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            throw e;
        } finally {
            thread.shutdown();
        }
    }

    /** A save waiting to be written. */
    static class PendingStore {
        CompoundTag data;
        final CompletableFuture<Void> result = new CompletableFuture<>();
    }
}
