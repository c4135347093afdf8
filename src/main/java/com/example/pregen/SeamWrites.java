package com.example.pregen;

import com.example.pregen.terrain.FastBlockWrites;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Feature edges and stored-chunk imports carried between tiles.
 *
 * <p>Features of a tile write into the halo around it. Those writes ("edges") go to the chunk's owner: into a later
 * tile, which applies them to its freshly generated chunk, or, when the chunk is already finished on disk, merged
 * into its stored data. Finished columns ({@link Final}) are kept for neighbours generated later. Stored chunks are
 * read in the documented chunk layout: per section a palette of block states (name and properties) and the indices
 * packed into longs.
 */
final class SeamWrites {
    /** Joins neighbours, routes edges and saves border chunks. */
    static volatile boolean enabled = true;
    /** Reads and joins stored chunks (finished neighbours, part-generated copies). */
    static volatile boolean joinStoredChunks = true;
    /** Imports the diffs of part-generated stored chunks as writes. */
    static volatile boolean importStoredChunks = true;

    /** One block written into a chunk by a feature of another tile. */
    record Write(BlockPos pos, BlockState state) {
    }

    /**
     * A finished chunk column, kept for neighbours generated later: its sections from {@code minSection} up and its
     * heightmaps. Never modified once made.
     */
    record Final(int minSection, LevelChunkSection[] sections, Map<Heightmap.Types, long[]> heightmaps) {
    }

    /** Writes waiting for their chunk, in the order they land. */
    private final Map<Long, List<Write>> pending = new HashMap<>();
    /**
     * Kept columns by packed chunk position; a column is replaced, never changed, when writes land
     * on it.
     */
    private final Map<Long, Final> finals = new HashMap<>();
    /**
     * Chunks marked as already existing; with handled and finals they decide whether a chunk
     * counts as finished.
     */
    private final LongSet existing = new LongOpenHashSet();
    private final LongSet storedRead = new LongOpenHashSet();
    private final LongSet handled = new LongOpenHashSet();
    private long carriedForward;
    private long mergedBack;
    private long borderChunksSaved;
    private long joinedExisting;
    private long importedWrites;

    /** The finished column of a stored chunk, or null if its data cannot be read. */
    static Final finalFromStored(CompoundTag stored, int minSection, int sectionsCount) {
        try {
            LevelChunkSection[] sections = new LevelChunkSection[sectionsCount];
            for (int i = 0; i < sectionsCount; i++) {
                sections[i] = new LevelChunkSection();
            }
            ListTag list = stored.getList("sections", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag section = list.getCompound(i);
                // Y is the absolute section y stored as a byte, e.g. Y -4 with minSection -4 is
                // index 0; sections outside the column are skipped.
                int index = section.getByte("Y") - minSection;
                if (index < 0 || index >= sectionsCount) {
                    continue;
                }
                // Blocks use at least 4 bits per index; biomes (minBits 0) use just as many as
                // their palette needs.
                Palette blocks = Palette.read(section.getCompound("block_states"), 4096, 4, Tag.TAG_COMPOUND);
                for (int block = 0; block < 4096; block++) {
                    // Indices run y, z, x: block = y << 8 | z << 4 | x, e.g. 300 is x 12, y 1, z
                    // 2.
                    sections[index].setBlockState(block & 15, block >> 8, block >> 4 & 15, blocks.state(block), false);
                }
                Palette biomes = Palette.read(section.getCompound("biomes"), 64, 0, Tag.TAG_STRING);
                // Biomes are 4 x 4 x 4 per section, index y << 4 | z << 2 | x; an empty biome
                // palette leaves the section's defaults.
                for (int biome = 0; biome < 64 && !biomes.entries.isEmpty(); biome++) {
                    sections[index].setNoiseBiome(biome & 3, biome >> 4, biome >> 2 & 3,
                            Biome.byId(((StringTag) biomes.entries.get(biomes.indices[biome])).value()));
                }
            }
            Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
            CompoundTag storedHeightmaps = stored.getCompound("Heightmaps");
            for (Heightmap.Types type : Heightmap.Types.values()) {
                // Only heightmaps stored as long arrays are kept; other types are simply absent
                // from the map.
                if (storedHeightmaps.contains(type.name(), Tag.TAG_LONG_ARRAY)) {
                    heightmaps.put(type, storedHeightmaps.getLongArray(type.name()));
                }
            }
            return new Final(minSection, sections, heightmaps);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** The blocks where a stored part-generated copy differs from the freshly generated chunk, as writes. */
    static List<Write> diffStored(CompoundTag stored, ProtoChunk generated) {
        // The lowest section is minBuildHeight >> 4, e.g. -64 gives -4.
        Final fin = finalFromStored(stored, generated.getMinBuildHeight() >> 4, generated.getSectionsCount());
        return fin == null ? new ArrayList<>() : diff(generated.getSections(), fin.sections(), generated);
    }

    /** Writes of the blocks in {@code now} that differ from {@code before}, for the chunk's column, in y, z, x order. */
    static List<Write> diff(LevelChunkSection[] before, LevelChunkSection[] now, ProtoChunk chunk) {
        List<Write> diff = new ArrayList<>();
        ChunkPos pos = chunk.getPos();
        for (int i = 0; i < before.length; i++) {
            // Only sections that are all air on both sides are skipped; if one side has blocks
            // every block is compared.
            if (before[i].hasOnlyAir() && now[i].hasOnlyAir()) {
                continue;
            }
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = now[i].getBlockState(x, y, z);
                        // Block states are shared instances, so a reference comparison finds every
                        // changed block.
                        if (state != before[i].getBlockState(x, y, z)) {
                            diff.add(new Write(new BlockPos(pos.getMinBlockX() + x, baseY + y,
                                    pos.getMinBlockZ() + z), state));
                        }
                    }
                }
            }
        }
        return diff;
    }

    /** Applies writes, in order, to a chunk that is still generating (before light). */
    static void applyToGenerating(ProtoChunk chunk, List<Write> writes) {
        for (Write write : writes) {
            // The plain setter is used when the fast path is off or returns null.
            if (!FastBlockWrites.enabled || FastBlockWrites.setBeforeLight(chunk, write.pos(), write.state()) == null) {
                chunk.setBlockState(write.pos(), write.state(), false);
            }
        }
    }

    /**
     * Applies writes to a stored chunk's data in place. It runs on the storage thread, so it keeps no state.
     *
     * @return whether a block changed
     */
    static boolean applyToSaved(CompoundTag tag, List<Write> writes) {
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        Map<Integer, CompoundTag> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            // If two sections share a Y, the later one in the list receives the writes.
            byY.put((int) sections.getCompound(i).getByte("Y"), sections.getCompound(i));
        }
        Map<Integer, Palette> decoded = new HashMap<>();
        boolean changed = false;
        for (Write write : writes) {
            CompoundTag section = byY.get(write.pos().getY() >> 4);
            // Writes into a section that the stored data lacks are dropped.
            if (section == null) {
                continue;
            }
            // Each section is decoded once, however many writes hit it, and encoded once at the
            // end.
            Palette blocks = decoded.computeIfAbsent(write.pos().getY() >> 4,
                    y -> Palette.read(section.getCompound("block_states"), 4096, 4, Tag.TAG_COMPOUND));
            // The same y, z, x order as reading, e.g. x 12, y 17, z 2 gives 1 << 8 | 2 << 4 | 12 =
            // 300.
            int index = (write.pos().getY() & 15) << 8 | (write.pos().getZ() & 15) << 4 | write.pos().getX() & 15;
            changed |= blocks.set(index, NbtUtils.writeBlockState(write.state()));
        }
        // Only sections that received a write are re-encoded; their container is replaced inside
        // the given tag.
        decoded.forEach((y, blocks) -> byY.get(y).put("block_states", blocks.write()));
        return changed;
    }

    /** Removes and returns the writes waiting for the chunk. */
    List<Write> take(long pos) {
        // Removing means a chunk's writes are handed out once; putBack returns them.
        List<Write> writes = pending.remove(pos);
        return writes == null ? List.of() : writes;
    }

    /** The writes waiting for the chunk, left in the store. */
    List<Write> peek(long pos) {
        List<Write> writes = pending.get(pos);
        // A copy, so a caller cannot change what stays in the store.
        return writes == null ? List.of() : List.copyOf(writes);
    }

    /** Returns taken writes to the store, ahead of anything queued since. */
    void putBack(long pos, List<Write> writes) {
        // Returned writes go first and later queued ones after, so when applied in order the later
        // writes win.
        List<Write> all = new ArrayList<>(writes);
        all.addAll(take(pos));
        pending.put(pos, all);
    }

    Final finalOf(long pos) {
        return finals.get(pos);
    }

    void keepFinal(long pos, Final fin, int minSection) {
        finals.put(pos, fin);
    }

    /** Keeps a copy of a finished chunk's column. */
    void keepFinal(long pos, ProtoChunk chunk) {
        // Sections and heightmap arrays are copied, so later changes to the chunk do not reach the
        // kept column.
        LevelChunkSection[] sections = new LevelChunkSection[chunk.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = chunk.getSection(i).copy();
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        chunk.getHeightmaps().forEach(entry -> heightmaps.put(entry.getKey(), entry.getValue().getRawData().clone()));
        finals.put(pos, new Final(chunk.getMinBuildHeight() >> 4, sections, heightmaps));
    }

    void markExisting(long pos) {
        existing.add(pos);
    }

    void markStoredRead(long pos) {
        storedRead.add(pos);
    }

    boolean storedWasRead(long pos) {
        return storedRead.contains(pos);
    }

    /** Adds writes read back from a stored part-generated copy, ahead of the carried ones. */
    void importStored(long pos, List<Write> diff) {
        if (!diff.isEmpty()) {
            // The stored diff goes ahead of the carried writes, so those, applied after it,
            // override the stored copy.
            putBack(pos, diff);
            importedWrites += diff.size();
        }
    }

    void markHandled(long pos, boolean generatedHere) {
        handled.add(pos);
    }

    boolean isHandled(long pos) {
        return handled.contains(pos);
    }

    /** Whether the chunk is finished on disk (or will be once this tile's writes land). */
    private boolean finished(long pos) {
        return handled.contains(pos) || existing.contains(pos) || finals.containsKey(pos);
    }

    /**
     * Routes a tile's feature edges: those of finished chunks are returned to be merged into their stored data,
     * the others wait for the tile that generates the chunk. Chunks the server holds are never merged into; their
     * edges wait if a later tile regenerates them and are dropped otherwise.
     */
    Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate heldByServer) {
        Map<Long, List<Write>> intoSaved = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : haloWrites.entrySet()) {
            long pos = entry.getKey();
            List<Write> writes = entry.getValue();
            // A chunk inside the plan that is not handled yet will be generated by a later tile.
            boolean later = plan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)) && !handled.contains(pos);
            // Held by the server and not regenerated later: the writes are dropped.
            if (heldByServer.test(pos) && !later) {
                continue;
            }
            // A held chunk that a later tile regenerates falls through and waits; only chunks the
            // server does not hold are merged.
            if (!heldByServer.test(pos) && finished(pos)) {
                // Copied, so the caller's list cannot change the merge input.
                intoSaved.put(pos, List.copyOf(writes));
                mergedBack += writes.size();
                if (existing.contains(pos)) {
                    joinedExisting++;
                }
                Final fin = finals.get(pos);
                if (fin != null) {
                    // The kept column is replaced with one carrying the writes, so neighbours that
                    // adopt it later see them.
                    finals.put(pos, withWrites(fin, writes));
                }
                continue;
            }
            // Appended after any writes already waiting for the chunk.
            pending.computeIfAbsent(pos, p -> new ArrayList<>()).addAll(writes);
            carriedForward += writes.size();
        }
        return intoSaved;
    }

    /** A copy of the column with the writes applied, for neighbours that adopt it later. */
    private static Final withWrites(Final fin, List<Write> writes) {
        LevelChunkSection[] sections = new LevelChunkSection[fin.sections().length];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = fin.sections()[i].copy();
        }
        for (Write write : writes) {
            int index = (write.pos().getY() >> 4) - fin.minSection();
            // Writes outside the column's sections are ignored.
            if (index >= 0 && index < sections.length) {
                sections[index].setBlockState(write.pos().getX() & 15, write.pos().getY() & 15,
                        write.pos().getZ() & 15, write.state(), false);
            }
        }
        // Heightmaps are shared with the old column and are not updated by the writes.
        return new Final(fin.minSection(), sections, fin.heightmaps());
    }

    /** Whether some neighbour inside the area is not handled yet. */
    boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        int x = ChunkPos.getX(pos);
        int z = ChunkPos.getZ(pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The eight surrounding chunks; those outside the plan never count as unhandled.
                if ((dx != 0 || dz != 0) && plan.containsChunk(x + dx, z + dz)
                        && !handled.contains(ChunkPos.asLong(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasPending(long pos) {
        return pending.containsKey(pos);
    }

    /** Whether the chunk's pending writes reach disk by merging into its stored copy. */
    boolean isMergeable(long pos) {
        return finished(pos);
    }

    void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    /** Drops the finals whose neighbours are all handled: nothing adopts them any more. */
    void pruneFinals(ChunkBatchPlan plan) {
        // A column is dropped only once every planned neighbour is handled.
        finals.keySet().removeIf(pos -> !hasUnhandledNeighbor(pos, plan));
    }

    long carriedForward() {
        return carriedForward;
    }

    long mergedBack() {
        return mergedBack;
    }

    long borderChunksSaved() {
        return borderChunksSaved;
    }

    long joinedExisting() {
        return joinedExisting;
    }

    long importedWrites() {
        return importedWrites;
    }

    /** A palette container of chunk data: the entries of the palette and one index per entry. */
    private static final class Palette {
        final List<Tag> entries = new ArrayList<>();
        final int[] indices;
        final int minBits;

        private Palette(int count, int minBits) {
            this.indices = new int[count];
            this.minBits = minBits;
        }

        /** Reads a container whose palette holds block state compounds or plain strings. */
        static Palette read(CompoundTag container, int count, int minBits, int entryType) {
            Palette palette = new Palette(count, minBits);
            palette.entries.addAll(container.getList("palette", entryType));
            int bits = palette.bits();
            long[] data = container.getLongArray("data");
            // Bits 0 (at most one palette entry) or missing data leaves every index 0.
            if (bits > 0 && data.length > 0) {
                // Indices never span two longs; e.g. 5 bits give 12 per long and leave 4 high bits
                // unused.
                int perLong = 64 / bits;
                for (int i = 0; i < count; i++) {
                    palette.indices[i] = (int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1);
                }
            }
            return palette;
        }

        private int bits() {
            // E.g. 5 entries need 32 - numberOfLeadingZeros(4) = 3 bits, raised to 4 for blocks.
            return entries.size() <= 1 ? 0
                    : Math.max(minBits, 32 - Integer.numberOfLeadingZeros(entries.size() - 1));
        }

        BlockState state(int index) {
            // An empty palette reads as air at every index.
            return entries.isEmpty() ? Blocks.AIR.defaultBlockState() : NbtUtils.readBlockState(
                    BuiltInRegistries.BLOCK.asLookup(), (CompoundTag) entries.get(indices[index]));
        }

        /** Sets an entry to the block state's compound; whether it changed. */
        boolean set(int index, CompoundTag entry) {
            if (entries.isEmpty()) {
                // An empty palette first becomes air, so the zero indices keep meaning air.
                entries.add(NbtUtils.writeBlockState(Blocks.AIR.defaultBlockState()));
            }
            // Compared as tags, so writing the state already there is no change.
            if (entries.get(indices[index]).equals(entry)) {
                return false;
            }
            // An existing entry is reused; otherwise one is appended. Entries are never removed,
            // even once no index uses them.
            int at = entries.indexOf(entry);
            if (at < 0) {
                at = entries.size();
                entries.add(entry);
            }
            indices[index] = at;
            return true;
        }

        CompoundTag write() {
            CompoundTag container = new CompoundTag();
            ListTag list = new ListTag();
            list.addAll(entries);
            container.put("palette", list);
            // Recomputed from the current entry count, so an appended entry that needs one more
            // bit repacks every index.
            int bits = bits();
            // With bits 0 the single entry stands for all indices and no data is written.
            if (bits > 0) {
                int perLong = 64 / bits;
                // Rounded up, e.g. 4096 indices at 4 bits (16 per long) take 256 longs.
                long[] data = new long[(indices.length + perLong - 1) / perLong];
                for (int i = 0; i < indices.length; i++) {
                    data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
                }
                container.put("data", new LongArrayTag(data));
            }
            return container;
        }
    }
}
