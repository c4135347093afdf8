package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tile's chunks, generated in memory layer by layer ({@link ChunkLayer}) on the worker pool.
 * Its generation is not written yet: building a grid fails, so no grid ever serves a lookup.
 */
public class InMemoryChunkGrid {
    private static final String NOT_YET = "in-memory generation is not implemented yet";

    /** The grid of the tile being generated; worker lookups are answered from it. */
    private static volatile InMemoryChunkGrid currentGrid;

    /** A thread of the pregen's worker pool. */
    public static class WorkerThread extends Thread {
        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        /** Answers {@code Block.isShapeFullBlock} on this worker. */
        public boolean isShapeFullBlock(VoxelShape shape) {
            throw new UnsupportedOperationException(NOT_YET);
        }
    }

    InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int chunksX, int chunksZ,
                      boolean fusedTerrain, boolean parallelSteps) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
    }

    /** The grid's chunk for a pregen worker's lookup, or null to let the server answer. */
    public static ChunkAccess chunkForWorker(ServerLevel level, int chunkX, int chunkZ, ChunkStatus status) {
        if (currentGrid == null) {
            return null;
        }
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** The grid's chunk for the light engine, or null to keep {@code original}. */
    public static LightChunk chunkForLighting(ServerLevel level, int chunkX, int chunkZ, LightChunk original) {
        if (currentGrid == null) {
            return null;
        }
        throw new UnsupportedOperationException(NOT_YET);
    }

    void setParallelFeatures(boolean parallel) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void setWorkerThreads(int threads) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    int getStructureStageChunks() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    int getPaddedChunksCount() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    int getCoreTotalChunks() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long[] getCorePositions() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    long[] getTerrainPositions() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    boolean isCore(long pos) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    ProtoChunk getChunk(int chunkX, int chunkZ) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void executeLayer(ChunkLayer layer, ExecutorService pool, Runnable onChunkDone) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void executePhased(ChunkLayer layer, ExecutorService pool, Runnable onChunkDone) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void adoptSaved(long pos, SeamWrites.Final fin) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void setFeatureSkip(LongSet keptCore) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void snapshotHalo(LongSet keptCore) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService pool) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongArrayList border, ExecutorService pool) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void setLightOwnership(LongSet heldAtLight, LongSet replaced) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    void executeSpawn(ExecutorService pool, LongSet heldToKeep, Runnable onChunkDone) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService pool, LongSet heldToKeep, Runnable onChunkDone) {
        throw new UnsupportedOperationException(NOT_YET);
    }

    String getTerrainDiagnostics() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    String getFeatureDiagnostics() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    String getEncodeDiagnostics() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    int getSpawnedEntities() {
        throw new UnsupportedOperationException(NOT_YET);
    }

    /** Releases the grid; the future completes when the light engine has released its light. */
    CompletableFuture<Void> dispose() {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
