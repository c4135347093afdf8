package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-dimension progress file, {@code <dimension>/data/ultrafastpregen.dat}
 * (an older {@code fastpregen.dat} in the same place is renamed on its
 * first load): all chunks marked done, plus a record of the last run.
 *
 * <p>The file also records the seed of the world it describes, and the
 * done bits are meaningless for any other seed; {@link #seedChanged} is
 * raised at load time when the seeds differ.
 */
final class PreGenSaveFile {

    static final String FILE_NAME = "ultrafastpregen.dat";
    /** The pre-rename progress file; renamed on first load. */
    static final String LEGACY_FILE_NAME = "fastpregen.dat";
    /**
     * Written into every save; load does not read it.
     */
    private static final int VERSION = 1;
    /** 32x32 chunks per region. */
    private static final int REGION_WORDS = 32 * 32 / Long.SIZE;

    private final Path file;
    private final long seed;
    /** Region packed via ChunkPos.asLong -> done bits, index x*32+z. */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    private final boolean seedChanged;
    private boolean hasLastRun;
    private int lastWorldK;
    private int lastCenterX;
    private int lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    /** The dat of a dimension, at {@code <dimension>/data/ultrafastpregen.dat}. */
    static Path fileFor(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return DimensionType.getStorageFolder(level.dimension(), root)
                .resolve("data")
                .resolve(FILE_NAME)
                .normalize();
    }

    static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        // One-time migration from the pre-rename file name: carrying it
        // over keeps all progress and the last-run record.
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // Moves the legacy file only when the new file is absent; an existing new file always
        // takes precedence.
        if (Files.notExists(file) && Files.exists(legacy)) Files.move(legacy, file);
        return load(file, level.getSeed());
    }

    /**
     * Loads the dat at {@code file} for the world with this seed; a
     * missing file means nothing is done. A file recorded under a
     * different seed is ignored wholesale (its bits describe another
     * world) and {@link #seedChanged} is set.
     */
    static PreGenSaveFile load(Path file, long seed) throws IOException {
        // A missing file is a fresh start, not a seed change.
        if (!Files.exists(file)) return new PreGenSaveFile(file, seed, false);
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file)) {
            // unlimitedHeap puts no cap on how much the NBT reader may allocate.
            root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }
        // A file without a recorded seed reads as seed 0 and is treated
        // as belonging to another world unless this world's seed is 0.
        if (root.getLong("seed") != seed) return new PreGenSaveFile(file, seed, true);
        PreGenSaveFile store = new PreGenSaveFile(file, seed, false);
        // Full regions are stored as bare keys and expanded here to all 1024 bits set.
        for (long pos : root.getLongArray("full")) {
            long[] bits = new long[REGION_WORDS];
            Arrays.fill(bits, -1L);
            store.regions.put(pos, bits);
        }
        ListTag partial = root.getList("partial", Tag.TAG_COMPOUND);
        for (int i = 0; i < partial.size(); i++) {
            CompoundTag entry = partial.getCompound(i);
            long[] bits = entry.getLongArray("chunks");
            // Bitmaps of any other length are dropped silently. A partial entry for a region also
            // listed as full replaces it, since put overwrites.
            if (bits.length == REGION_WORDS) {
                store.regions.put(entry.getLong("region"), bits);
            }
        }
        if (root.contains("last_run", Tag.TAG_COMPOUND)) {
            CompoundTag last = root.getCompound("last_run");
            store.hasLastRun = true;
            store.lastWorldK = last.getInt("world_k");
            store.lastCenterX = last.getInt("center_x");
            store.lastCenterZ = last.getInt("center_z");
            store.lastCompleted = last.getBoolean("completed");
        }
        return store;
    }

    /**
     * Deletes the dat of a dimension, and the legacy file if present.
     *
     * @return true if a file was removed
     * @throws IOException if the file exists but couldn't be deleted
     */
    static boolean delete(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        // The legacy file is already gone by this point; the result is true if either file
        // existed.
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() {
        return file;
    }

    /**
     * True if the file exists but describes another world (different
     * seed, or none recorded): its done bits and last-run record were
     * not loaded. The first save overwrites the file in place.
     */
    boolean seedChanged() {
        return seedChanged;
    }

    /**
     * Both coordinates use floor semantics (>> 5 for the region, & 31 for the bit), so negative
     * chunks map consistently. For example, x = -1 is region -1, column 31.
     */
    synchronized boolean isDone(int x, int z) {
        long[] bits = regions.get(ChunkPos.asLong(x >> 5, z >> 5));
        int bit = bitIndex(x, z);
        // bit >>> 6 selects word 0..15, and 1L << bit uses only the low 6 bits of bit. Example:
        // bit 70 is word 1, bit 6.
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0;
    }

    /** The positions (packed chunk longs) among the given ones that are marked done. */
    synchronized LongSet doneAmong(long[] positions) {
        LongSet done = new LongOpenHashSet();
        for (long pos : positions) {
            if (isDone(ChunkPos.getX(pos), ChunkPos.getZ(pos))) done.add(pos);
        }
        return done;
    }

    /**
     * Region bitmaps are created on first mark. Bits are only ever set, never cleared.
     */
    synchronized void markDone(Iterable<ChunkPos> positions) {
        for (ChunkPos pos : positions) {
            long[] bits = regions.computeIfAbsent(
                    ChunkPos.asLong(pos.x >> 5, pos.z >> 5), key -> new long[REGION_WORDS]);
            int bit = bitIndex(pos.x, pos.z);
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /** Total recorded chunks. */
    synchronized long doneChunks() {
        long sum = 0;
        for (long[] bits : regions.values()) {
            for (long word : bits) sum += Long.bitCount(word);
        }
        return sum;
    }

    /** Records how the last generated world ended. */
    synchronized void setLastRun(int worldK, int centerX, int centerZ, boolean completed) {
        hasLastRun = true;
        lastWorldK = worldK;
        lastCenterX = centerX;
        lastCenterZ = centerZ;
        lastCompleted = completed;
    }

    synchronized boolean hasLastRun() {
        return hasLastRun;
    }

    synchronized int lastWorldK() {
        return lastWorldK;
    }

    synchronized int lastCenterX() {
        return lastCenterX;
    }

    synchronized int lastCenterZ() {
        return lastCenterZ;
    }

    synchronized boolean lastCompleted() {
        return lastCompleted;
    }

    /**
     * Synchronized for the whole write, so isDone and markDone wait until the file is on disk.
     */
    synchronized void save() throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("version", VERSION);
        root.putLong("seed", seed);
        // Completely full regions are stored as bare keys; everything
        // else as keyed bitmaps.
        LongSet full = new LongOpenHashSet();
        ListTag partial = new ListTag();
        for (var entry : regions.long2ObjectEntrySet()) {
            long[] bits = entry.getValue();
            // A region counts as full only when all 16 words are -1, that is all 1024 chunks are
            // done.
            boolean isFull = Arrays.stream(bits).allMatch(word -> word == -1L);
            if (isFull) {
                full.add(entry.getLongKey());
                continue;
            }
            CompoundTag region = new CompoundTag();
            region.putLong("region", entry.getLongKey());
            // Copied, since the live arrays keep changing after the save.
            region.put("chunks", new LongArrayTag(bits.clone()));
            partial.add(region);
        }
        root.put("full", new LongArrayTag(full.toLongArray()));
        root.put("partial", partial);
        if (hasLastRun) {
            CompoundTag last = new CompoundTag();
            last.putInt("world_k", lastWorldK);
            last.putInt("center_x", lastCenterX);
            last.putInt("center_z", lastCenterZ);
            last.putBoolean("completed", lastCompleted);
            root.put("last_run", last);
        }

        Files.createDirectories(file.getParent());
        // Writing to a sibling temp file and then renaming means an interrupted write leaves the
        // previous file intact.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            NbtIo.writeCompressed(root, out);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic move support, the replace is still done with a single move call, but
            // it is not guaranteed to be atomic.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Position within a region's 1024 bits: 5 bits x, 5 bits z. */
    private static int bitIndex(int x, int z) {
        // Matches the x*32+z index of the regions map. Example: chunk (33, 2) is bit (1 << 5) | 2
        // = 34.
        return ((x & 31) << 5) | (z & 31);
    }
}
