package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;

/**
 * Direct access to a level's persisted chunk store, run on the level's storage thread.
 *
 * <p>Chunks are written straight into their {@link RegionFile} as ready-made frames instead of
 * going through the {@code IOWorker} queue. Saves that are queued but not yet written are checked
 * first, so they are neither shadowed nor lost.
 */
final class WorldChunkIO {

    /** Chunk writes per storage-thread task. */
    static final int WRITE_BATCH = 64;

    /** Ceiling on the number of open region files in the storage's cache. */
    private static final int MAX_OPEN_REGIONS = 256;

    /**
     * A chunk position and its encoded region-file frame: length, compression id, then the
     * compressed NBT.
     */
    record EncodedChunk(ChunkPos pos, ByteBuffer frame) {}

    /**
     * Progress of one {@link #write} call. It is updated on the storage thread and may be read
     * concurrently while the write runs, so the counters are volatile fields.
     */
    static final class WriteResult {
        final int total;
        /** Chunks actually appended to region files. */
        volatile int written;
        /** Chunks skipped because a fully generated copy was already stored. */
        volatile int skippedExisting;
        /**
         * Counts regions whose last batch has run.
         */
        volatile int regionsDone;
        final int regions;
        /** Storage-thread time spent writing batches. */
        volatile long ioNanos;

        WriteResult(int total, int regions) {
            this.total = total;
            this.regions = regions;
        }

        /**
         * This equals total only when every batch ran without failing.
         */
        int processed() {
            return written + skippedExisting;
        }
    }

    /**
     * The operations needing the storage thread, over whichever representation of it is actually
     * running. {@link #of} picks the vanilla worker when it exposes its region storage, the C2ME
     * one otherwise.
     */
    interface StorageThread {
        /** Run a task on the storage thread; the returned future completes once it has run. */
        <T> CompletableFuture<T> submit(java.util.function.Supplier<com.mojang.datafixers.util.Either<T, Exception>> task);
        /** The live region store; only valid from the storage thread. */
        com.example.pregen.mixin.RegionFileStorageAccessor storage();
        /** The queued-but-unwritten entry for a chunk, or null. */
        QueuedSave queued(ChunkPos pos);
        static StorageThread of(IOWorker worker) {
            com.example.pregen.mixin.IOWorkerAccessor vanilla = (com.example.pregen.mixin.IOWorkerAccessor) worker;
            // The vanilla path is used only when the worker exposes its region storage.
            return vanilla.pregen$getStorage() != null ? new VanillaStorage(vanilla) : C2meStorage.of(worker);
        }
    }

    /** A chunk the saver queued but the worker has not yet written, readable on the storage thread. */
    interface QueuedSave {
        boolean isFullyGenerated();
        void replaceWith(CompoundTag data);
    }

    private record VanillaStorage(com.example.pregen.mixin.IOWorkerAccessor worker) implements StorageThread {
        @Override
        public <T> CompletableFuture<T> submit(java.util.function.Supplier<com.mojang.datafixers.util.Either<T, Exception>> task) {
            return worker.pregen$submitTask(task);
        }
        @Override
        public com.example.pregen.mixin.RegionFileStorageAccessor storage() {
            return (com.example.pregen.mixin.RegionFileStorageAccessor) worker.pregen$getStorage();
        }
        @Override
        public QueuedSave queued(ChunkPos pos) {
            com.example.pregen.mixin.PendingStoreAccessor store =
                (com.example.pregen.mixin.PendingStoreAccessor) worker.pregen$getPendingWrites().get(pos);
            if (store == null) return null;
            return new QueuedSave() {
                @Override
                public boolean isFullyGenerated() {
                    return WorldChunkIO.isFullyGenerated(store.pregen$getData());
                }
                @Override
                public void replaceWith(CompoundTag data) {
                    store.pregen$setData(data);
                }
            };
        }
    }

    static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((com.example.pregen.mixin.ChunkStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    /**
     * Which of these chunks the server currently holds in memory, as updating, visible or pending
     * unload. Checked on the server thread.
     */
    static CompletableFuture<LongSet> findHeldByServer(
        ServerLevel level, LongCollection chunks) {
        return level.getServer().submit(() -> {
            com.example.pregen.mixin.ChunkMapAccessor access =
                (com.example.pregen.mixin.ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long chunk : chunks) {
                // Any of the three maps holding the position is enough.
                if (access.pregen$getUpdatingChunk(chunk) != null
                    || access.pregen$getVisibleChunk(chunk) != null
                    || access.pregen$getPendingUnloads().containsKey(chunk)) {
                    held.add(chunk);
                }
            }
            return held;
        });
    }

    /**
     * Per region key, a bitmap of the slots that hold a fully generated chunk and a bitmap of the
     * slots that hold any chunk.
     */
    record StoredChunks(java.util.Map<Long, long[]> full, java.util.Map<Long, long[]> present) {
        static final StoredChunks NONE = new StoredChunks(java.util.Map.of(), java.util.Map.of());
    }

    /**
     * The slots of each region that hold a chunk at all, and which of those are fully generated.
     * Regions without any stored chunk are left out.
     */
    CompletableFuture<StoredChunks> findStoredInRegions(LongCollection regions) {
        var full = new java.util.HashMap<Long, long[]>();
        var present = new java.util.HashMap<Long, long[]>();
        // One storage-thread task per region, chained in order.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (long region : regions) {
            // Each region's task starts only after the previous one completes. The plain HashMaps
            // are therefore never written concurrently, and they are complete when thenApply
            // builds the result.
            chain = chain.thenCompose(ignored -> thread.submit(() -> {
                try {
                    long[][] stored = collectStoredInRegion(region);
                    if (stored != null) {
                        full.put(region, stored[0]);
                        present.put(region, stored[1]);
                    }
                    return com.mojang.datafixers.util.Either.<Void, Exception>left(null);
                } catch (IOException | RuntimeException e) {
                    return com.mojang.datafixers.util.Either.<Void, Exception>right(e);
                }
            }));
        }
        return chain.thenApply(ignored -> new StoredChunks(full, present));
    }

    /** A stored chunk's NBT, loaded through the IOWorker. */
    CompletableFuture<java.util.Optional<CompoundTag>> load(long chunk) {
        return worker.loadAsync(new ChunkPos(chunk));
    }

    /**
     * The full and the present bitmaps of one region, from one pass over its 32x32 slots, or null
     * when no slot holds a chunk.
     */
    private long[][] collectStoredInRegion(long packed) throws IOException {
        com.example.pregen.mixin.RegionFileStorageAccessor storage = thread.storage();
        int rx = ChunkPos.getX(packed);
        int rz = ChunkPos.getZ(packed);
        // Check the file first, so that a missing region is not created by opening it.
        boolean onDisk = java.nio.file.Files.exists(storage.pregen$getFolder()
            .resolve("r." + rx + "." + rz + ".mca"));
        // The region is fetched through the chunk at its corner, (rx * 32, rz * 32), because the
        // storage takes a chunk position.
        var region = onDisk ? storage.pregen$getRegionFile(new ChunkPos(rx << 5, rz << 5)) : null;
        long[] full = new long[16];
        long[] stored = new long[16];
        boolean any = false;
        for (int lx = 0; lx < 32; lx++) {
            for (int lz = 0; lz < 32; lz++) {
                ChunkPos chunk = new ChunkPos((rx << 5) + lx, (rz << 5) + lz);
                // A chunk the saver queued but the worker has not written yet counts as stored.
                QueuedSave queued = thread.queued(chunk);
                // && binds tighter than ||. A queued save alone marks the slot, and otherwise the
                // slot needs an open region that has the chunk.
                if (queued != null || region != null && region.hasChunk(chunk)) {
                    int slot = lx * 32 + lz;
                    // A region has 32x32 = 1024 slots, kept as 16 longs of 64 bits each. The word
                    // is slot >>> 6, and Java masks a long shift to its low 6 bits, so 1L << slot
                    // sets bit slot % 64. For example, lx 2 and lz 5 give slot 69, which is bit 5
                    // of word 1.
                    stored[slot >>> 6] |= 1L << slot;
                    any = true;
                    // The queued data is judged instead of the file, because it is what the worker
                    // will write over the file's copy.
                    if (queued != null ? queued.isFullyGenerated() : isFullyGenerated(region, chunk)) {
                        full[slot >>> 6] |= 1L << slot;
                    }
                }
            }
        }
        // Null tells the caller to leave the region out of both maps.
        return any ? new long[][] {full, stored} : null;
    }

    /**
     * Whether chunk NBT has a full status. The status is read at the top level, or under "Level"
     * in the older format; missing data is not full, a missing status counts as full.
     */
    static boolean isFullyGenerated(CompoundTag data) {
        if (data == null) return false;
        // Only a string Status counts here. Any other type falls through to the nested lookup.
        if (data.contains("Status", Tag.TAG_STRING)) return isFullStatus(data.getString("Status"));
        // Older level format: the chunk record is nested under "Level".
        CompoundTag level = data.getCompound("Level");
        // When neither level holds a status string, the chunk counts as full.
        return !level.contains("Status", Tag.TAG_STRING) || isFullStatus(level.getString("Status"));
    }

    /**
     * The status straight off the region file. A missing status or a read failure counts as fully
     * generated.
     */
    static boolean isFullyGenerated(RegionFile region, ChunkPos chunk) {
        return isFullyGenerated(() -> region.getChunkDataInputStream(chunk));
    }

    static boolean isFullyGenerated(byte[] nbt) {
        return isFullyGenerated(() -> new java.io.DataInputStream(new java.io.ByteArrayInputStream(nbt)));
    }

    /** How a chunk's serialized form is reached, whatever backend holds it. */
    private interface ChunkStream {
        java.io.DataInputStream open() throws IOException;
    }

    /**
     * The stream is opened once per lookup, so a chunk without a top-level status is read twice.
     */
    private static boolean isFullyGenerated(ChunkStream source) {
        try {
            // Top-level status first, then the older layout nested under "Level".
            String status = readStatus(source, new net.minecraft.nbt.visitors.FieldSelector(
                net.minecraft.nbt.StringTag.TYPE, "Status"), false);
            if (status == null) status = readStatus(source, new net.minecraft.nbt.visitors.FieldSelector(
                "Level", net.minecraft.nbt.StringTag.TYPE, "Status"), true);
            return status == null || isFullStatus(status);
        } catch (IOException | RuntimeException e) {
            // An unreadable chunk counts as full, so on the skip path it is left in place rather
            // than overwritten.
            return true;
        }
    }

    private static String readStatus(ChunkStream source,
                                     net.minecraft.nbt.visitors.FieldSelector selector,
                                     boolean nested) throws IOException {
        try (java.io.DataInputStream in = source.open()) {
            // A null stream yields no status, which the caller treats as full.
            if (in == null) return null;
            // Only the selected field is collected instead of reading the whole chunk.
            net.minecraft.nbt.visitors.CollectFields fields =
                new net.minecraft.nbt.visitors.CollectFields(selector);
            // Parsing has no size cap, but only the selected field is collected.
            net.minecraft.nbt.NbtIo.parse(in, fields, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            // With no matching field there is no compound result, and the status is reported
            // missing.
            if (!(fields.getResult() instanceof CompoundTag tag)) return null;
            if (nested) tag = tag.getCompound("Level");
            return tag.contains("Status", Tag.TAG_STRING) ? tag.getString("Status") : null;
        }
    }

    private static boolean isFullStatus(String status) {
        // Only these exact names count as full. Any other status string is not full.
        return status.equals("minecraft:full") || status.equals("full")
            || status.equals("fullchunk") || status.equals("postprocessed");
    }

    /** Whether a chunk's slot is set in the bitmap of its region. */
    static boolean isStored(java.util.Map<Long, long[]> stored, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        long[] region = stored.get(ChunkPos.asLong(x >> 5, z >> 5));
        // x >> 5 and x & 31 floor correctly for negative coordinates. For example, x = -1 falls in
        // region -1 at local column 31, and x = 33 falls in region 1 at column 1. The slot layout
        // must match the lx * 32 + lz used when the bitmaps are filled.
        int slot = (x & 31) * 32 + (z & 31);
        return region != null && (region[slot >>> 6] & 1L << slot) != 0;
    }

    /**
     * Which of these chunks the server currently holds with full terrain, looking at the updating,
     * visible and pending-unload holders in turn. Checked on the server thread.
     */
    static CompletableFuture<LongSet> findHeldFullByServer(
        ServerLevel level, LongCollection chunks) {
        return level.getServer().submit(() -> {
            com.example.pregen.mixin.ChunkMapAccessor access =
                (com.example.pregen.mixin.ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongSet held = new LongOpenHashSet();
            for (long chunk : chunks) {
                net.minecraft.server.level.ChunkHolder holder = access.pregen$getUpdatingChunk(chunk);
                if (holder == null) holder = access.pregen$getVisibleChunk(chunk);
                if (holder == null) holder = access.pregen$getPendingUnloads().get(chunk);
                // The first holder found is the only one checked, in the order updating, visible,
                // then pending unload.
                if (holder != null && isFull(holder.getLatestChunk())) held.add(chunk);
            }
            return held;
        });
    }

    static boolean isFull(ChunkAccess chunk) {
        // An ImposterProtoChunk is accepted as full alongside a LevelChunk.
        return chunk instanceof net.minecraft.world.level.chunk.LevelChunk || chunk instanceof ImposterProtoChunk;
    }

    /** The chunks among these that are queued for saving or stored in a region file. */
    CompletableFuture<LongSet> findStored(LongCollection chunks) {
        return thread.submit(() -> {
                try {
                    return com.mojang.datafixers.util.Either.<LongSet, Exception>left(collectStored(chunks));
                } catch (IOException | RuntimeException e) {
                    return com.mojang.datafixers.util.Either.<LongSet, Exception>right(e);
                }
            });
    }

    /** The {@link #findStored} body, run on the storage thread. */
    private LongSet collectStored(LongCollection chunks) throws IOException {
        com.example.pregen.mixin.RegionFileStorageAccessor storage = thread.storage();
        java.nio.file.Path folder = storage.pregen$getFolder();
        // Region existence is checked once per region, so a missing region file is never opened.
        java.util.Map<Long, Boolean> regionExists = new java.util.HashMap<>();
        LongSet stored = new LongOpenHashSet();
        for (long packed : chunks) {
            ChunkPos pos = new ChunkPos(packed);
            // A chunk the saver queued but the worker has not written yet counts as stored.
            if (thread.queued(pos) != null) {
                stored.add(packed);
                continue;
            }
            // File existence is cached per region key, so each region's file is checked once per
            // call.
            boolean exists = regionExists.computeIfAbsent(
                ChunkPos.asLong(pos.getRegionX(), pos.getRegionZ()),
                ignored -> java.nio.file.Files.exists(folder.resolve(
                    "r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca")));
            if (!exists) continue;
            if (storage.pregen$getRegionFile(pos).hasChunk(pos)) stored.add(packed);
        }
        return stored;
    }

    /**
     * Read-modify-write the saved NBT of each chunk: apply its writes and store the result again.
     * Chunks with a queued save, without stored data, or left unchanged by their writes are
     * skipped. Completes with the number of chunks rewritten.
     */
    CompletableFuture<Integer> mergeIntoSaved(java.util.Map<Long, List<SeamWrites.Write>> section) {
        // Group target chunks by region.
        java.util.Map<Long, List<Long>> byRegion = new java.util.LinkedHashMap<>();
        for (long chunk : section.keySet()) {
            // The region key is the chunk coordinates shifted right by 5, which floors for
            // negatives as in isStored.
            byRegion.computeIfAbsent(ChunkPos.asLong(ChunkPos.getX(chunk) >> 5, ChunkPos.getZ(chunk) >> 5),
                ignored -> new java.util.ArrayList<>()).add(chunk);
        }
        // A one-element array serves as a counter the lambdas can update. It is only touched by
        // the chained tasks, one after another.
        int[] merged = new int[1];
        // One storage-thread task per region, in order.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (var region : byRegion.entrySet()) {
            chain = chain.thenCompose(ignored -> thread.submit(() -> {
                try {
                    merged[0] += mergeRegion(region.getKey(), region.getValue(), section);
                    return com.mojang.datafixers.util.Either.<Void, Exception>left(null);
                } catch (IOException | RuntimeException e) {
                    return com.mojang.datafixers.util.Either.<Void, Exception>right(e);
                }
            }));
        }
        return chain.thenApply(ignored -> merged[0]);
    }

    private int mergeRegion(long key, List<Long> chunks,
                            java.util.Map<Long, List<SeamWrites.Write>> section) throws IOException {
        com.example.pregen.mixin.RegionFileStorageAccessor storage = thread.storage();
        int merged = 0;
        try {
            RegionFile region = fastHandle(storage, key);
            for (long packed : chunks) {
                ChunkPos pos = new ChunkPos(packed);
                // Chunks with a queued save are left to that save.
                if (thread.queued(pos) != null) continue;
                CompoundTag tag;
                try (java.io.DataInputStream in = region.getChunkDataInputStream(pos)) {
                    // A null stream means the slot holds no data, so there is nothing to merge.
                    if (in == null) continue;
                    tag = net.minecraft.nbt.NbtIo.read(in);
                }
                // Only chunks the writes actually changed are rewritten.
                if (!SeamWrites.applyToSaved(tag, section.get(packed))) continue;
                net.minecraft.world.level.chunk.storage.RegionFileVersion version =
                    net.minecraft.world.level.chunk.storage.RegionFileVersion.VERSION_DEFLATE;
                // The frame is built as length, compression id, then the deflated NBT, the same
                // layout write and decode use.
                FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
                try (java.io.DataOutputStream out = new java.io.DataOutputStream(version.wrap(framed))) {
                    net.minecraft.nbt.NbtIo.write(tag, out);
                }
                ((com.example.pregen.mixin.RegionFileInvoker) region).pregen$write(pos, framed.frame());
                merged++;
            }
        } finally {
            // The handle is released even when a chunk fails, so the next merge opens the file
            // fresh.
            releaseFastHandle(storage, key);
        }
        return merged;
    }

    private final IOWorker worker;
    private final StorageThread thread;
    private final int writeBatch;
    /** Region handles this instance opened itself, by region key. */
    private final java.util.Map<Long, RegionFile> fastHandles = new java.util.HashMap<>();

    WorldChunkIO(IOWorker worker) {
        this(worker, WRITE_BATCH);
    }

    WorldChunkIO(IOWorker worker, int writeBatch) {
        this(worker, StorageThread.of(worker), writeBatch);
    }

    WorldChunkIO(IOWorker worker, StorageThread thread, int writeBatch) {
        this.worker = worker;
        this.thread = thread;
        this.writeBatch = writeBatch;
    }

    /**
     * A {@link #write} still in flight: its live progress, and a future that completes once every
     * batch has run.
     */
    record PendingWrite(WriteResult progress, CompletableFuture<WriteResult> done) {}

    /** Write chunks, skipping any whose stored copy is already fully generated. */
    PendingWrite writeNew(List<EncodedChunk> chunks) {
        return write(chunks, false);
    }

    /**
     * Write chunks region by region in batches on the storage thread. Without {@code overwrite}, a
     * chunk whose queued or stored copy is already fully generated is skipped.
     */
    PendingWrite write(List<EncodedChunk> chunks, boolean overwrite) {
        // The LinkedHashMap keeps regions in first-seen order, and all batches of one region are
        // queued back to back, so the region's handle is reused until its last batch releases it.
        java.util.Map<Long, List<EncodedChunk>> byRegion = new java.util.LinkedHashMap<>();
        for (EncodedChunk chunk : chunks) {
            long key = ChunkPos.asLong(chunk.pos().getRegionX(), chunk.pos().getRegionZ());
            byRegion.computeIfAbsent(key, ignored -> new java.util.ArrayList<>()).add(chunk);
        }
        WriteResult result = new WriteResult(chunks.size(), byRegion.size());
        // The chain starts already complete with the result, so an empty list completes at once
        // with every counter at zero.
        CompletableFuture<WriteResult> chain = CompletableFuture.completedFuture(result);
        for (var region : byRegion.entrySet()) {
            List<EncodedChunk> regionChunks = region.getValue();
            // writeBatch must be positive, or start never advances.
            for (int start = 0; start < regionChunks.size(); start += writeBatch) {
                List<EncodedChunk> batch = regionChunks.subList(start,
                    Math.min(regionChunks.size(), start + writeBatch));
                // For example, with 130 chunks and batches of 64, the starts are 0, 64 and 128,
                // and only the start-128 batch is last. With exactly 128 chunks, the start-64
                // batch is last because 128 >= 128.
                boolean lastOfRegion = start + writeBatch >= regionChunks.size();
                // One storage-thread task per batch; the region's handle is released after its last
                // batch.
                chain = chain.thenCompose(ignored -> thread.submit(() -> {
                    try {
                        writeBatch(region.getKey(), batch, lastOfRegion, result, overwrite);
                        return com.mojang.datafixers.util.Either.<WriteResult, Exception>left(result);
                    } catch (IOException | RuntimeException e) {
                        return com.mojang.datafixers.util.Either.<WriteResult, Exception>right(e);
                    }
                }));
            }
        }
        return new PendingWrite(result, chain);
    }

    private void writeBatch(long key, List<EncodedChunk> chunks, boolean lastOfRegion,
                            WriteResult result, boolean overwrite) throws IOException {
        long started = System.nanoTime();
        com.example.pregen.mixin.RegionFileStorageAccessor storage = thread.storage();
        int written = 0;
        int skipped = 0;
        try {
            RegionFile region = fastHandle(storage, key);
            for (EncodedChunk chunk : chunks) {
                QueuedSave queued = thread.queued(chunk.pos());
                // A queued save answers for the chunk; otherwise the stored copy is checked.
                if (!overwrite) {
                    boolean full = queued != null ? queued.isFullyGenerated()
                        : region.hasChunk(chunk.pos()) && isFullyGenerated(region, chunk.pos());
                    if (full) {
                        skipped++;
                        continue;
                    }
                }
                // Keep a queued save from later overwriting the chunk with its older data.
                if (queued != null) queued.replaceWith(decode(chunk));
                ((com.example.pregen.mixin.RegionFileInvoker) region).pregen$write(chunk.pos(), chunk.frame().duplicate());
                written++;
            }
        } finally {
            // The release and the counters run even when a batch throws, so progress counts
            // whatever was written before the failure. The tasks are chained and never overlap, so
            // the non-atomic += on the volatile fields has a single writer at a time.
            if (lastOfRegion) releaseFastHandle(storage, key);
            result.written += written;
            result.skippedExisting += skipped;
            if (lastOfRegion) result.regionsDone++;
            result.ioNanos += System.nanoTime() - started;
        }
    }

    /**
     * Return this instance's own handle for a region while it is still the cached one; otherwise
     * open a fresh handle, put it into the storage's cache and remember it as ours.
     */
    private RegionFile fastHandle(com.example.pregen.mixin.RegionFileStorageAccessor storage, long key) throws IOException {
        var cache = storage.pregen$getRegionCache();
        RegionFile ours = fastHandles.get(key);
        RegionFile cached = cache.get(key);
        // Our handle is reused only while the cache still holds this exact instance. If it was
        // evicted or replaced, a new one is opened.
        if (ours != null && cached == ours) {
            // This moves the handle to the recent end, so removeLast below evicts other regions
            // first.
            cache.getAndMoveToFirst(key);
            return ours;
        }
        // Close the other cached handle so that only one handle is open on the region file.
        if (cached != null) {
            cache.remove(key);
            cached.close();
        }
        // Keep the cache within its size limit before adding the new handle.
        if (cache.size() >= MAX_OPEN_REGIONS) cache.removeLast().close();
        java.nio.file.Path folder = storage.pregen$getFolder();
        // The folder may not exist yet for a level with no region files.
        java.nio.file.Files.createDirectories(folder);
        RegionFile opened = new RegionFile(
            ((net.minecraft.world.level.chunk.storage.RegionFileStorage) storage).info(),
            folder.resolve("r." + ChunkPos.getX(key) + "." + ChunkPos.getZ(key) + ".mca"),
            folder, false);
        cache.putAndMoveToFirst(key, opened);
        fastHandles.put(key, opened);
        return opened;
    }

    /** Forget our handle and drop it from the cache, so the next visit opens the file fresh. */
    private void releaseFastHandle(com.example.pregen.mixin.RegionFileStorageAccessor storage, long key) throws IOException {
        RegionFile ours = fastHandles.remove(key);
        // A handle no longer in the cache is only forgotten here, not closed.
        if (ours != null && storage.pregen$getRegionCache().get(key) == ours) {
            storage.pregen$getRegionCache().remove(key);
            ours.close();
        }
    }

    /** Decodes a chunk's frame back into its NBT. */
    static CompoundTag decode(EncodedChunk chunk) throws IOException {
        ByteBuffer frame = chunk.frame().duplicate();
        // The length is skipped. The rest of the buffer is taken as the compressed NBT.
        frame.getInt(); // length
        // The compression id is a single byte read unsigned, 0 to 255.
        int compression = Byte.toUnsignedInt(frame.get());
        net.minecraft.world.level.chunk.storage.RegionFileVersion version =
            net.minecraft.world.level.chunk.storage.RegionFileVersion.fromId(compression);
        if (version == null) throw new IOException("Unknown chunk compression " + compression);
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        try (java.io.DataInputStream in = new java.io.DataInputStream(
                version.wrap(new java.io.ByteArrayInputStream(bytes)))) {
            return net.minecraft.nbt.NbtIo.read(in);
        }
    }
}
