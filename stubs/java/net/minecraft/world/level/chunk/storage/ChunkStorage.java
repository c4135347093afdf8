package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import c2me.standin.C2meIOWorker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStorage}: reads and saves a level's chunk data through its
 * {@link IOWorker}; with the system property {@code standin.ioWorker=c2me}, through C2ME's in its place. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public class ChunkStorage implements AutoCloseable {
    /** The system property that chooses the worker: {@code vanilla} (default) or {@code c2me}. */
    public static final String IO_WORKER = "standin.ioWorker";

    private final IOWorker worker;

    /** Chunk storage over the region files in {@code folder}. */
    public ChunkStorage(RegionStorageInfo info, Path folder, boolean sync) {
        // Minecraft always builds an IOWorker; the C2ME choice is this stub's.
        this.worker = "c2me".equals(System.getProperty(IO_WORKER))
            ? new C2meIOWorker(info, folder, sync) : new IOWorker(info, folder, sync);
    }

    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return worker.loadAsync(pos);
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        return worker.store(pos, data);
    }

    @Override
    public void close() throws IOException {
        worker.close();
    }
}
