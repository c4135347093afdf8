package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing, finding and merging chunks in a level's region files through its storage thread. */
class WorldChunkIOTest {
    @TempDir
    Path dir;
    private IOWorker worker;
    private WorldChunkIO io;

    @BeforeEach
    void open() {
        // Each test gets a fresh storage thread on its own temporary directory, so no region file
        // carries over between tests.
        worker = new IOWorker(new RegionStorageInfo("world", "minecraft:overworld", "chunk"), dir, false);
        io = new WorldChunkIO(worker, 2);
    }

    @AfterEach
    void close() throws Exception {
        // Closing the worker after every test ends its storage thread before the temporary
        // directory is removed.
        worker.close();
    }

    /** Chunk data with a status and, as its marker, one section of a single block. */
    static CompoundTag chunk(String status, String block) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Status", status);
        CompoundTag section = new CompoundTag();
        // The single section sits at section Y 0. Its one-entry palette is the marker that
        // markerOf reads back.
        section.put("Y", new net.minecraft.nbt.ByteTag((byte) 0));
        CompoundTag states = new CompoundTag();
        net.minecraft.nbt.ListTag palette = new net.minecraft.nbt.ListTag();
        CompoundTag entry = new CompoundTag();
        entry.putString("Name", block);
        palette.add(entry);
        states.put("palette", palette);
        section.put("block_states", states);
        net.minecraft.nbt.ListTag sections = new net.minecraft.nbt.ListTag();
        sections.add(section);
        tag.put("sections", sections);
        return tag;
    }

    /**
     * Frames the NBT as a region payload: the deflate version id, then the compressed tag.
     */
    static WorldChunkIO.EncodedChunk encoded(int x, int z, CompoundTag tag) throws Exception {
        FramedChunkBuffer framed = new FramedChunkBuffer(RegionFileVersion.VERSION_DEFLATE.getId());
        // The stream is closed before frame() is called, so the compressed data is complete when
        // it is framed.
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.VERSION_DEFLATE.wrap(framed))) {
            NbtIo.write(tag, out);
        }
        return new WorldChunkIO.EncodedChunk(new ChunkPos(x, z), framed.frame());
    }

    private String markerOf(int x, int z) {
        // 10 is the NBT id of a compound tag. The marker is the first palette entry of the first
        // section.
        return io.load(ChunkPos.asLong(x, z)).join().orElseThrow().getList("sections", 10).getCompound(0)
                .getCompound("block_states").getList("palette", 10).getCompound(0).getString("Name");
    }

    @Test
    void writesKeepFullyGeneratedCopiesUnlessOverwriting() throws Exception {
        // The setup stores (0, 0) fully generated and (1, 0) only up to carvers.
        io.write(List.of(encoded(0, 0, chunk("minecraft:full", "minecraft:stone")),
                encoded(1, 0, chunk("minecraft:carvers", "minecraft:stone"))), false).done().join();
        // (40, 0) lies in region (1, 0), since 40 >> 5 = 1, so this batch touches two regions. Its
        // status has no namespace.
        List<WorldChunkIO.EncodedChunk> again = List.of(encoded(0, 0, chunk("minecraft:full", "minecraft:dirt")),
                encoded(1, 0, chunk("minecraft:full", "minecraft:dirt")), encoded(40, 0, chunk("full", "minecraft:dirt")));

        WorldChunkIO.WriteResult kept = io.write(again, false).done().join();
        // (0, 0) is skipped because its stored copy is full. (1, 0) is replaced because its stored
        // copy is not full. (40, 0) is new. So 2 written, 1 skipped, 2 regions.
        assertEquals(List.of(2, 1, 2), List.of(kept.written, kept.skippedExisting, kept.regionsDone));
        assertEquals(List.of("minecraft:stone", "minecraft:dirt"), List.of(markerOf(0, 0), markerOf(1, 0)));

        // With overwriting, the full copy at (0, 0) is replaced too.
        WorldChunkIO.WriteResult overwritten = io.write(again, true).done().join();
        assertEquals(3, overwritten.written);
        assertEquals("minecraft:dirt", markerOf(0, 0));
    }

    @Test
    void storedChunksAreFoundSlotBySlot() throws Exception {
        // (1, 2) lies in region (0, 0). (-1, 31) lies in region (-1, 0), because -1 >> 5 = -1 and
        // 31 >> 5 = 0.
        io.write(List.of(encoded(1, 2, chunk("minecraft:full", "minecraft:stone")),
                encoded(-1, 31, chunk("minecraft:noise", "minecraft:stone"))), false).done().join();
        // The longs name regions, not chunks. Region (5, 5) has no file, so only two regions hold
        // anything.
        WorldChunkIO.StoredChunks stored = io.findStoredInRegions(
                LongList.of(ChunkPos.asLong(0, 0), ChunkPos.asLong(-1, 0), ChunkPos.asLong(5, 5))).join();
        assertEquals(2, stored.present().size());
        assertTrue(WorldChunkIO.isStored(stored.full(), ChunkPos.asLong(1, 2)));
        // A stored chunk that is not full counts as present but not as full.
        assertFalse(WorldChunkIO.isStored(stored.full(), ChunkPos.asLong(-1, 31)));
        assertTrue(WorldChunkIO.isStored(stored.present(), ChunkPos.asLong(-1, 31)));
        // (2, 1) is the transpose of a stored position, so x and z must not be swapped in the slot
        // lookup.
        assertFalse(WorldChunkIO.isStored(stored.present(), ChunkPos.asLong(2, 1)));
    }

    @Test
    void mergeRewritesOnlyTheChunksItsWritesChange() throws Exception {
        io.write(List.of(encoded(0, 0, chunk("minecraft:full", "minecraft:stone")),
                encoded(1, 0, chunk("minecraft:full", "minecraft:stone"))), false).done().join();
        // Stone at (3, 4, 5) of (0, 0) matches what is already stored there, so that chunk needs
        // no rewrite. Block x 16 is local x 0 of chunk (1, 0). Chunk (9, 9) was never saved. So
        // only one chunk is rewritten.
        Map<Long, List<SeamWrites.Write>> edges = Map.of(
                ChunkPos.asLong(0, 0), List.of(new SeamWrites.Write(new BlockPos(3, 4, 5),
                        Blocks.STONE.defaultBlockState())),
                ChunkPos.asLong(1, 0), List.of(new SeamWrites.Write(new BlockPos(16, 15, 0),
                        Blocks.OAK_LOG.defaultBlockState())),
                ChunkPos.asLong(9, 9), List.of(new SeamWrites.Write(new BlockPos(144, 1, 144),
                        Blocks.OAK_LOG.defaultBlockState())));

        assertEquals(1, io.mergeIntoSaved(edges).join());
        CompoundTag merged = io.load(ChunkPos.asLong(1, 0)).join().orElseThrow();
        SeamWrites.Final column = SeamWrites.finalFromStored(merged, 0, 1);
        // The written log replaces stone at y 15, while the block below keeps the stored stone.
        assertEquals(Blocks.OAK_LOG.defaultBlockState(), column.sections()[0].getBlockState(0, 15, 0));
        assertEquals(Blocks.STONE.defaultBlockState(), column.sections()[0].getBlockState(0, 14, 0));
    }

    @Test
    void fullStatusIsReadFromTheNewAndTheOldLayout() throws Exception {
        // The old layout keeps the status under "Level" without a namespace. "postprocessed"
        // counts as full there and "carvers" does not.
        CompoundTag old = new CompoundTag();
        CompoundTag level = new CompoundTag();
        level.putString("Status", "postprocessed");
        old.put("Level", level);
        CompoundTag oldPart = new CompoundTag();
        CompoundTag partLevel = new CompoundTag();
        partLevel.putString("Status", "carvers");
        oldPart.put("Level", partLevel);
        assertTrue(WorldChunkIO.isFullyGenerated(chunk("minecraft:full", "minecraft:stone")));
        assertFalse(WorldChunkIO.isFullyGenerated(chunk("minecraft:features", "minecraft:stone")));
        assertTrue(WorldChunkIO.isFullyGenerated(old));
        assertFalse(WorldChunkIO.isFullyGenerated(oldPart));
        // A tag with no status at all counts as fully generated, but a missing tag does not.
        assertTrue(WorldChunkIO.isFullyGenerated(new CompoundTag()));
        assertFalse(WorldChunkIO.isFullyGenerated((CompoundTag) null));

        // The byte form takes uncompressed NBT, as NbtIo.write produces it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.write(oldPart, new DataOutputStream(bytes));
        assertFalse(WorldChunkIO.isFullyGenerated(bytes.toByteArray()));
        bytes.reset();
        NbtIo.write(old, new DataOutputStream(bytes));
        assertTrue(WorldChunkIO.isFullyGenerated(bytes.toByteArray()));
    }
}
