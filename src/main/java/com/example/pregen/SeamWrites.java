package com.example.pregen;

import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ProtoChunk;

/**
 * Feature edges and stored-chunk imports carried between tiles. Its logic is not written
 * yet; every use fails, which the pregen reports as a failed run.
 */
final class SeamWrites {
    private static final String NOT_YET = "carrying feature edges between tiles is not implemented yet";

    /** Joins neighbours, routes edges and saves border chunks. */
    static volatile boolean enabled = true;
    /** Reads and joins stored chunks (finished neighbours, part-generated copies). */
    static volatile boolean joinStoredChunks = true;
    /** Imports the diffs of part-generated stored chunks as writes. */
    static volatile boolean importStoredChunks = true;

    /** One block written into a chunk by a feature of another tile. */
    record Write(BlockPos pos, BlockState state) {
    }

    /** A finished chunk column, kept for neighbours generated later. */
    static final class Final {
    }

    static Final finalFromStored(CompoundTag stored, int minSection, int sectionsCount) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    static List<Write> diffStored(CompoundTag stored, ProtoChunk generated) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    static void applyToGenerating(ProtoChunk chunk, List<Write> writes) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    static boolean applyToSaved(CompoundTag tag, List<Write> writes) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    List<Write> take(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    List<Write> peek(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void putBack(long pos, List<Write> writes) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    Final finalOf(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void keepFinal(long pos, Final fin, int minSection) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void keepFinal(long pos, ProtoChunk chunk) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void markExisting(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void markStoredRead(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean storedWasRead(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void importStored(long pos, List<Write> diff) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void markHandled(long pos, boolean generatedHere) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean isHandled(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    Map<Long, List<Write>> route(Map<Long, List<Write>> haloWrites, ChunkBatchPlan plan, LongPredicate heldByServer) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean hasPending(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean isMergeable(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void countBorderSaved(int chunks) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void pruneFinals(ChunkBatchPlan plan) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long carriedForward() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long mergedBack() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long borderChunksSaved() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long joinedExisting() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long importedWrites() {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
