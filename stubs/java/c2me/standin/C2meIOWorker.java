package c2me.standin;

import com.ibm.asyncutil.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceMaps;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

/**
 * Stand-in for C2ME's replacement of Minecraft's {@code IOWorker}: its own {@code storage} is null; its
 * {@code backend} holds the storage thread ({@code executor}), the region files ({@code storage}) and the queued
 * saves ({@code cache}, by chunk key). A save is queued at once as a future that the executor completes with the
 * chunk's uncompressed NBT bytes and then writes, unless a newer save of the chunk has replaced it. Loads see a
 * queued save first. Plain; written from Ultra Fast Pregen's calls.
 */
public class C2meIOWorker extends IOWorker {
    private final Backend backend;

    public C2meIOWorker(RegionStorageInfo info, Path folder, boolean sync) {
        this.backend = new Backend(Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "C2ME IO " + info.dimension());
            thread.setDaemon(true);
            return thread;
        }), openRegions(info, folder, sync));
    }

    @Override
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return onExecutor(() -> {
            CompletableFuture<Either<CompoundTag, byte[]>> queued = backend.cache.get(pos.toLong());
            return queued != null ? queued.thenApply(C2meIOWorker::tag)
                : CompletableFuture.completedFuture(Optional.ofNullable(readRegions(backend.storage, pos)));
        }).thenCompose(data -> data);
    }

    /** Queues the save; completes once it is written or replaced by a newer one. */
    @Override
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag data) {
        long key = pos.toLong();
        CompletableFuture<Either<CompoundTag, byte[]>> queued = onExecutor(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(data, new DataOutputStream(bytes));
            return Either.right(bytes.toByteArray());
        });
        backend.cache.put(key, queued);
        return queued.handleAsync((ignored, failure) -> {
            try {
                if (backend.cache.get(key) == queued) {
                    writeRegions(backend.storage, pos, tag(queued.join()).orElseThrow());
                }
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                backend.cache.remove(key, queued);
            }
        }, backend.executor);
    }

    /** Writes every queued save, closes the region files and ends the executor. */
    @Override
    public void close() throws IOException {
        try {
            while (!backend.cache.isEmpty()) {
                onExecutor(() -> null).join();
            }
            onExecutor(() -> {
                closeRegions(backend.storage);
                return null;
            }).join();
        } finally {
            backend.executor.shutdown();
        }
    }

    private static Optional<CompoundTag> tag(Either<CompoundTag, byte[]> data) {
        return data.fold(Optional::of, bytes -> {
            try {
                return Optional.of(NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private <T> CompletableFuture<T> onExecutor(IoCall<T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, backend.executor);
    }

    private interface IoCall<T> {
        T run() throws IOException;
    }

    /** What C2ME's worker keeps in {@code backend}. */
    static final class Backend {
        final ExecutorService executor;
        final RegionFileStorage storage;
        final Long2ReferenceMap<CompletableFuture<Either<CompoundTag, byte[]>>> cache =
            Long2ReferenceMaps.synchronize(new Long2ReferenceOpenHashMap<>());

        Backend(ExecutorService executor, RegionFileStorage storage) {
            this.executor = executor;
            this.storage = storage;
        }
    }
}
