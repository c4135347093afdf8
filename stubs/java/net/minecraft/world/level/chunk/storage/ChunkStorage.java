package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStorage}: reads and saves a level's chunk data through its
 * {@link IOWorker}. Plain; written from Ultra Fast Pregen's calls.
 */
public class ChunkStorage implements AutoCloseable {
    private final IOWorker worker;

    /** Chunk storage over the region files in {@code folder}. */
    public ChunkStorage(RegionStorageInfo info, Path folder, boolean sync) {
        this.worker = new IOWorker(info, folder, sync);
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
