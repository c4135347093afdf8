/*
 * Tests SeamWrites, the store for feature blocks that land in chunks outside the tile that placed
 * them. route sends edge writes for finished chunks back into stored data and holds the others as
 * pending, per chunk. take, peek and putBack hand pending writes out and back in order. The final
 * columns kept for finished chunks take merged writes until pruneFinals drops them. The static
 * helpers applyToSaved, finalFromStored and diffStored work on stored chunk NBT.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.junit.jupiter.api.Test;

/** Feature edges between tiles: the store's order, where edges go, and edges written into stored chunk data. */
class SeamWritesTest {
    /** A 1000-block area around 0,0 in 2 x 2 tiles: chunks -32..31, the first tile's are -32..-1. */
    private final ChunkBatchPlan plan = new ChunkBatchPlan(1000, 512, 0, 0);

    /**
     * Builds a write of one block state at one block position.
     */
    private static SeamWrites.Write write(int x, int y, int z, BlockState state) {
        return new SeamWrites.Write(new BlockPos(x, y, z), state);
    }

    private static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState();
    private static final BlockState LEAVES = Blocks.OAK_LEAVES.defaultBlockState();

    @Test
    void storeHandsWritesOutInTheOrderTheyLand() {
        SeamWrites seams = new SeamWrites();
        // Chunk (0, -5) lies in a later tile, since the first tile covers x -32..-1.
        long later = ChunkPos.asLong(0, -5);
        SeamWrites.Write first = write(0, 70, -80, LOG);
        SeamWrites.Write second = write(1, 70, -80, LEAVES);
        // Nothing is marked handled, so the routed write is held as pending for that chunk.
        seams.route(Map.of(later, List.of(second)), plan, pos -> false);
        seams.importStored(later, List.of(first));

        // The imported stored write comes ahead of the one routed before it, and peek leaves both
        // in place.
        assertEquals(List.of(first, second), seams.peek(later));
        assertEquals(List.of(first, second), seams.take(later));
        // take empties the chunk's queue, so a second take returns nothing.
        assertTrue(seams.take(later).isEmpty() && !seams.hasPending(later));

        SeamWrites.Write third = write(2, 70, -80, LEAVES);
        seams.route(Map.of(later, List.of(third)), plan, pos -> false);
        // Writes put back go ahead of the one routed while they were out.
        seams.putBack(later, List.of(first, second));
        assertEquals(List.of(first, second, third), seams.take(later));
        // Two writes were routed (second and third) and one was imported (first).
        assertEquals(List.of(2L, 1L), List.of(seams.carriedForward(), seams.importedWrites()));
    }

    @Test
    void edgesGoToFinishedChunksOrWaitForTheirTile() {
        SeamWrites seams = new SeamWrites();
        long finished = ChunkPos.asLong(-1, -1);
        long laterTile = ChunkPos.asLong(0, -1);
        long outside = ChunkPos.asLong(-33, -1);
        long heldLater = ChunkPos.asLong(0, -2);
        long heldFinished = ChunkPos.asLong(-2, -1);
        // (-1, -1) and (-2, -1) are in the first tile and marked handled; (0, -1) and (0, -2) lie
        // in the second tile, and (-33, -1) is outside the area.
        seams.markHandled(finished, true);
        seams.markHandled(heldFinished, true);
        List<SeamWrites.Write> edge = List.of(write(0, 64, 0, LOG));

        Map<Long, List<SeamWrites.Write>> intoSaved = seams.route(Map.of(finished, edge, laterTile, edge,
                outside, edge, heldLater, edge, heldFinished, edge), plan, pos -> pos == heldLater || pos == heldFinished);

        // Only the handled chunk the predicate does not match gets its edge back for merging into
        // stored data.
        assertEquals(Map.of(finished, edge), intoSaved);
        assertTrue(seams.hasPending(laterTile) && seams.hasPending(outside) && seams.hasPending(heldLater));
        // The handled chunk the predicate matches is neither returned nor held.
        assertFalse(seams.hasPending(heldFinished));
        assertTrue(seams.isMergeable(finished) && !seams.isMergeable(outside));
        // One write was merged back; three were carried forward: the later tile's, the outside one
        // and the held later one.
        assertEquals(List.of(1L, 3L), List.of(seams.mergedBack(), seams.carriedForward()));
        // (0, -1), next to the finished chunk, is not handled yet.
        assertTrue(seams.hasUnhandledNeighbor(finished, plan));
    }

    @Test
    void finishedColumnsTakeTheEdgesMergedIntoThem() {
        SeamWrites seams = new SeamWrites();
        long pos = ChunkPos.asLong(-1, -1);
        // A column with minimum y 0 and height 32 has two sections, for y 0..15 and 16..31.
        seams.keepFinal(pos, new ProtoChunk(new ChunkPos(-1, -1), 0, 32));
        seams.markHandled(pos, true);
        seams.route(Map.of(pos, List.of(write(-16, 20, -16, LOG))), plan, p -> false);
        // Block (-16, 20, -16) in chunk (-1, -1) is local x 0 and z 0. y 20 falls in the second
        // section at local y 20 - 16 = 4.
        assertEquals(LOG, seams.finalOf(pos).sections()[1].getBlockState(0, 4, 0));

        for (int x = -2; x <= 0; x++) {
            for (int z = -2; z <= 0; z++) {
                seams.markHandled(ChunkPos.asLong(x, z), true);
            }
        }
        // All eight neighbours and the chunk itself are handled now, so nothing can merge into it
        // and its column is dropped.
        seams.pruneFinals(plan);
        assertEquals(null, seams.finalOf(pos));
    }

    @Test
    void writesChangeStoredChunkDataOnlyWhereTheyDiffer() {
        CompoundTag chunk = new CompoundTag();
        ListTag sections = new ListTag();
        // Two stored sections, Y -1 and 0, covering y -16..15, each with a palette of only air.
        for (int y = -1; y <= 0; y++) {
            CompoundTag section = new CompoundTag();
            section.put("Y", new ByteTag((byte) y));
            CompoundTag states = new CompoundTag();
            ListTag palette = new ListTag();
            CompoundTag air = new CompoundTag();
            air.putString("Name", "minecraft:air");
            palette.add(air);
            states.put("palette", palette);
            section.put("block_states", states);
            sections.add(section);
        }
        chunk.put("sections", sections);

        // Air written over air changes nothing, so the call reports no change.
        assertFalse(SeamWrites.applyToSaved(chunk, List.of(write(5, 3, 7, Blocks.AIR.defaultBlockState()))));
        // y -3 is in section -1 and y 3 in section 0. The write at y 30 has no stored section to
        // land in.
        assertTrue(SeamWrites.applyToSaved(chunk, List.of(write(5, -3, 7, LOG), write(6, 3, 7, LEAVES),
                write(21, 30, 7, LOG))));
        SeamWrites.Final column = SeamWrites.finalFromStored(chunk, -1, 2);
        // Section index 0 is Y -1, where y -3 sits at local y -3 + 16 = 13.
        assertEquals(LOG, column.sections()[0].getBlockState(5, 13, 7));
        assertEquals(LEAVES, column.sections()[1].getBlockState(6, 3, 7));
        assertEquals(Blocks.AIR.defaultBlockState(), column.sections()[1].getBlockState(5, 3, 7));
        // Local (5, 14, 7) in section 0 is where the y-30 write would end up if it wrapped; it
        // stays air.
        assertTrue(column.sections()[1].getBlockState(5, 14, 7).isAir());

        ProtoChunk generated = new ProtoChunk(new ChunkPos(0, 0), -16, 32);
        // The generated chunk is all air, so the diff lists just the two stored blocks that differ
        // from it.
        assertEquals(List.of(write(5, -3, 7, LOG), write(6, 3, 7, LEAVES)),
                SeamWrites.diffStored(chunk, generated));
    }

    @Test
    void writesKeepThePropertiesOfTheStoredStates() {
        CompoundTag log = new CompoundTag();
        log.putString("Name", "minecraft:oak_log");
        CompoundTag axis = new CompoundTag();
        axis.putString("axis", "x");
        log.put("Properties", axis);
        CompoundTag states = new CompoundTag();
        ListTag palette = new ListTag();
        palette.add(log);
        states.put("palette", palette);
        CompoundTag section = new CompoundTag();
        section.put("Y", new ByteTag((byte) 0));
        section.put("block_states", states);
        CompoundTag chunk = new CompoundTag();
        ListTag sections = new ListTag();
        sections.add(section);
        chunk.put("sections", sections);

        // The write reports a change, yet the stored log entry, with its axis=x property, is still
        // palette entry 0.
        assertTrue(SeamWrites.applyToSaved(chunk, List.of(write(1, 2, 3, LEAVES))));
        assertEquals(log, section.getCompound("block_states").getList("palette", Tag.TAG_COMPOUND).getCompound(0));
    }
}
