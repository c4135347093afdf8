package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code RegionFileStorage}: a folder of region files {@code r.X.Z.mca}, with a
 * cache of open ones (most recent first). Not thread-safe: used on the storage thread. Non-final, as the mod
 * casts it to its accessor. Plain; written from Ultra Fast Pregen's calls.
 */
public class RegionFileStorage {
    private static final int MAX_CACHE_SIZE = 256;

    private final RegionStorageInfo info;
    private final Path folder;
    private final boolean sync;
    private final Long2ObjectLinkedOpenHashMap<RegionFile> regionCache = new Long2ObjectLinkedOpenHashMap<>();

    RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
        this.info = info;
        this.folder = folder;
        this.sync = sync;
    }

    public RegionStorageInfo info() {
        return info;
    }

    /** The open region file holding the chunk, opened (and created) if needed. */
    private RegionFile getRegionFile(ChunkPos pos) throws IOException {
        long key = ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ());
        RegionFile region = regionCache.getAndMoveToFirst(key);
        if (region != null) {
            return region;
        }
        if (regionCache.size() >= MAX_CACHE_SIZE) {
            regionCache.removeLast().close();
        }
        Files.createDirectories(folder);
        region = new RegionFile(info, folder.resolve(fileName(pos)), folder, sync);
        regionCache.putAndMoveToFirst(key, region);
        return region;
    }

    private static String fileName(ChunkPos pos) {
        return "r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca";
    }

    /** The stored chunk data, or null; a missing region file is not created. */
    CompoundTag read(ChunkPos pos) throws IOException {
        if (!regionCache.containsKey(ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ()))
            && !Files.exists(folder.resolve(fileName(pos)))) {
            return null;
        }
        try (DataInputStream in = getRegionFile(pos).getChunkDataInputStream(pos)) {
            return in == null ? null : NbtIo.read(in);
        }
    }

    /** Stores chunk data, zlib-compressed. */
    void write(ChunkPos pos, CompoundTag data) throws IOException {
        // Minecraft clears the chunk when data is null; this stub has no such case.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Minecraft uses the configured region file compression; this stub always writes zlib.
        RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
        try (DataOutputStream out = new DataOutputStream(version.wrap(bytes))) {
            NbtIo.write(data, out);
        }
        ByteBuffer frame = ByteBuffer.allocate(bytes.size() + 5).putInt(bytes.size() + 1).put((byte) version.getId());
        getRegionFile(pos).write(pos, frame.put(bytes.toByteArray()).flip());
    }

    void close() throws IOException {
        while (!regionCache.isEmpty()) {
            regionCache.removeFirst().close();
        }
    }
}
