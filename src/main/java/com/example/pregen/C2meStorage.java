/*
 * Adapts a replacement chunk IO worker to the StorageThread interface by reading its backend's
 * executor, region storage and pending-write cache through reflection. The of method must build
 * the instance; it resolves those fields once, along with the left and right accessors of the
 * cache's Either type. The submit method runs tasks on the backend executor, and storage exposes
 * the region files. The queued method inspects a chunk's pending write in the cache, so callers
 * can judge whether the chunk is fully generated or overwrite it through the worker.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

final class C2meStorage implements WorldChunkIO.StorageThread {
    private final IOWorker worker;
    private final Executor executor;
    private final RegionFileStorageAccessor storage;
    /**
     * Keyed by ChunkPos.toLong(); a value may be a completion stage or a plain result, and may be
     * null.
     */
    private final Long2ReferenceMap<?> cache;
    /**
     * The no-argument accessors of the cache's Either type; each returns an Optional for its side.
     */
    private final Method left;
    private final Method right;

    private C2meStorage(IOWorker worker, Executor executor, RegionFileStorage storage,
                        Long2ReferenceMap<?> cache, Method left, Method right) {
        this.worker = worker;
        this.executor = executor;
        this.storage = (RegionFileStorageAccessor) storage;
        this.cache = cache;
        this.left = left;
        this.right = right;
    }

    /** Reads the backend fields of C2ME's replacement IO worker by reflection. */
    static C2meStorage of(IOWorker worker) {
        try {
            Object backend = field(worker.getClass(), "backend").get(worker);
            Class<?> type = backend.getClass();

            Executor executor = (Executor) field(type, "executor").get(backend);
            RegionFileStorage storage = (RegionFileStorage) field(type, "storage").get(backend);

            Long2ReferenceMap<?> cache = (Long2ReferenceMap<?>) field(type, "cache").get(backend);

            // Resolved through the backend's class loader, with initialize false, so the class's
            // static initializers are not run here.
            Class<?> either = Class.forName("com.ibm.asyncutil.util.Either", false, type.getClassLoader());
            if (executor == null || storage == null || cache == null) {
                // Thrown as a reflective exception so that unset fields reach the same catch and
                // message as missing ones.
                throw new NoSuchFieldException("unset storage fields");
            }
            return new C2meStorage(worker, executor, storage, cache, either.getMethod("left"), either.getMethod("right"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("This world's chunk storage ("
                    + worker.getClass().getName()
                    + ") is not Minecraft's, and not a C2ME version Ultra Fast Pregen can write to. With C2ME,"
                    + " set ioSystem.replaceImpl = false in config/c2me.toml (a fork of it: the same setting in its own config)", e);
        }
    }

    /** Finds a declared field in the type or one of its superclasses. */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Searches from the given class upward, so a subclass field shadows a superclass field
        // with the same name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    @Override
    public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
        // The Either's map returns a left value unchanged and rethrows a right exception, wrapping
        // checked ones in CompletionException so that the future completes exceptionally.
        return CompletableFuture.supplyAsync(() -> task.get().map(value -> value, exception -> {
            throw exception instanceof RuntimeException runtime
                    ? runtime : new CompletionException(exception);
        }), this::queue);
    }

    private void queue(Runnable task) {
        // The submitting thread only schedules onto the common pool; a common-pool thread then
        // hands the task to the backend executor.
        ForkJoinPool.commonPool().execute(() -> executor.execute(task));
    }

    @Override
    public RegionFileStorageAccessor storage() {
        return storage;
    }

    @Override
    public WorldChunkIO.QueuedSave queued(ChunkPos pos) {
        long key = pos.toLong();

        Object entry = cache.get(key);
        // get returns null both for a missing key and for a stored null, so containsKey separates
        // the two; only a missing key means nothing is queued.
        if (entry == null && !cache.containsKey(key)) {
            return null;
        }

        CompletableFuture<?> data = entry instanceof CompletionStage<?> stage
                ? stage.toCompletableFuture()
                : CompletableFuture.completedFuture(entry);

        return new WorldChunkIO.QueuedSave() {
            @Override
            public boolean isFullyGenerated() {
                // A save still pending or failed counts as fully generated.
                if (!data.isDone() || data.isCompletedExceptionally()) {
                    return true;
                }
                // Only reached once data is done, so null here means the entry resolved to null.
                Object either = data.getNow(null);
                if (either == null) {
                    return false;
                }
                try {
                    Optional<?> tag = (Optional<?>) left.invoke(either);
                    if (tag.isPresent()) {
                        return WorldChunkIO.isFullyGenerated((CompoundTag) tag.get());
                    }
                    Optional<?> bytes = (Optional<?>) right.invoke(either);
                    // An Either with both sides empty reaches isEmpty() and counts as fully
                    // generated, like the pending and failed cases.
                    return bytes.isEmpty() || WorldChunkIO.isFullyGenerated((byte[]) bytes.get());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A failed reflective call is treated like a pending save.
                    return true;
                }
            }

            @Override
            public void replaceWith(CompoundTag replacement) {
                // Goes through the wrapped worker rather than writing into the backend cache
                // directly.
                worker.store(pos, replacement);
            }
        };
    }
}
