package com.example.pregen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.DensityBounds;
import com.example.pregen.terrain.FastNoiseFill;
import com.example.pregen.terrain.FlatClimateIndexAccess;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A tile's chunks, generated in memory layer by layer ({@link ChunkLayer}) on the worker pool.
 *
 * <p>The grid holds the tile's core (the chunks that are saved), a one-chunk halo around it (terrain and caves, the
 * target of feature edges and the light's neighbours) and a structure margin of nine chunks in all, whose structure
 * starts the references and the terrain's structure shaping read. Minecraft's generation steps run on the chunks
 * through {@link ChunkStep}; their lookups of other chunks reach the grid through {@link #chunkForWorker}, and the
 * light engine's through {@link #chunkForLighting}.
 */
public class InMemoryChunkGrid {
    /** Chunks around the core that get terrain and caves. */
    private static final int HALO = 1;
    /** Chunks around the core whose structure starts are generated: the reach of references (8) beyond the halo. */
    private static final int STRUCTURE_MARGIN = 9;

    /**
     * One step per status, in the order of ChunkStatus.values(), which indexOf relies on.
     */
    private static final ChunkStep[] STEPS = steps();

    /** The grid of the tile being generated; worker lookups are answered from it. */
    private static final AtomicReference<InMemoryChunkGrid> CURRENT = new AtomicReference<>();
    /** The grid being lit; the light engine's lookups are answered from it. */
    private static final AtomicReference<InMemoryChunkGrid> LIGHTING = new AtomicReference<>();

    private final ServerLevel level;
    private final WorldGenContext context;
    private final int minChunkX;
    private final int minChunkZ;
    private final int chunksX;
    private final int chunksZ;
    private final boolean fusedTerrain;
    private final boolean parallelSteps;
    private volatile boolean parallelFeatures = true;
    private int workerThreads = 1;
    /** The structure area's chunks, by {@link #index}; null once disposed. */
    private volatile ProtoChunk[] chunks;

    private LongSet featureSkip = LongSets.EMPTY_SET;
    /**
     * Filled by snapshotHalo before any worker runs; workers only read it.
     */
    private final Map<Long, LevelChunkSection[]> snapshots = new HashMap<>();
    private volatile LongSet heldAtLight = LongSets.EMPTY_SET;
    private volatile LongSet replaced = LongSets.EMPTY_SET;
    /** Positions this grid lit, whose light it releases when disposed. */
    private final LongSet lit = LongSets.synchronize(new LongOpenHashSet());
    private final AtomicInteger spawned = new AtomicInteger();
    private final AtomicLong encodedBytes = new AtomicLong();
    private final AtomicInteger encodedChunks = new AtomicInteger();
    private long terrainNanos;
    /** Fused chunks that blending sent through the per-status path. */
    private final AtomicInteger blendedChunks = new AtomicInteger();
    /** Noise cells decided without per-block work (air, solid) and filled per block, over this grid's terrain. */
    private long[] cells = new long[3];
    private long structureChunks;
    private long featureNanos;
    private int featureWaves;
    private CompletableFuture<Void> released;

    /** A thread of the pregen's worker pool: it knows the grid whose task it runs, and caches shape answers. */
    public static class WorkerThread extends Thread {
        private static final int SHAPE_CACHE_SIZE = 256;

        /** The grid whose task this thread runs, or null between tasks. */
        private InMemoryChunkGrid grid;
        /** The chunks around the chunk this thread works on. */
        private RegionChunkCache nearby = RegionChunkCache.NONE;
        /**
         * Keyed by shape identity rather than equality; each worker has its own map, so no locking
         * is needed.
         */
        private final Map<VoxelShape, Boolean> fullShapes = new IdentityHashMap<>();

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        /** Answers {@code Block.isShapeFullBlock} on this worker: whether the shape is exactly the whole block. */
        public boolean isShapeFullBlock(VoxelShape shape) {
            Boolean known = fullShapes.get(shape);
            if (known == null) {
                // Full exactly when no point differs between the shape and the unit block.
                known = !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
                // Clearing the whole map caps it at 256 entries.
                if (fullShapes.size() >= SHAPE_CACHE_SIZE) {
                    fullShapes.clear();
                }
                fullShapes.put(shape, known);
            }
            return known;
        }
    }

    InMemoryChunkGrid(ServerLevel level, int minBlockX, int minBlockZ, int chunksX, int chunksZ,
                      boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        this.context = new WorldGenContext(level, level.getChunkSource().getGenerator());
        // floorDiv gives the chunk holding the block, also for negative coordinates.
        this.minChunkX = Math.floorDiv(minBlockX, 16);
        this.minChunkZ = Math.floorDiv(minBlockZ, 16);
        this.chunksX = chunksX;
        this.chunksZ = chunksZ;
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        // Core plus the structure margin on every side. Example: a 4 by 4 core holds (4 + 18) * (4
        // + 18) = 484 chunks.
        ProtoChunk[] all = new ProtoChunk[(chunksX + 2 * STRUCTURE_MARGIN) * (chunksZ + 2 * STRUCTURE_MARGIN)];
        int height = level.getMaxBuildHeight() - level.getMinBuildHeight();
        for (int x = -STRUCTURE_MARGIN; x < chunksX + STRUCTURE_MARGIN; x++) {
            for (int z = -STRUCTURE_MARGIN; z < chunksZ + STRUCTURE_MARGIN; z++) {
                all[index(minChunkX + x, minChunkZ + z)] = new ProtoChunk(
                        new ChunkPos(minChunkX + x, minChunkZ + z), level.getMinBuildHeight(), height);
            }
        }
        this.chunks = all;
    }

    private static ChunkStep[] steps() {
        ChunkStatus[] statuses = ChunkStatus.values();
        ChunkStep[] steps = new ChunkStep[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            steps[i] = new ChunkStep(statuses[i]);
        }
        return steps;
    }

    static void setCurrentGrid(InMemoryChunkGrid grid) {
        CURRENT.set(grid);
    }

    /** The grid's chunk for a pregen worker's lookup, or null to let the server answer. */
    public static ChunkAccess chunkForWorker(ServerLevel level, int chunkX, int chunkZ, ChunkStatus status) {
        // Any thread outside the pool gets null and is answered by the server.
        if (!(Thread.currentThread() instanceof WorkerThread worker)) {
            return null;
        }
        // the grid whose task runs here: with overlap the current grid may already be the next tile's
        InMemoryChunkGrid grid = worker.grid != null ? worker.grid : CURRENT.get();
        if (grid == null || grid.level != level) {
            return null;
        }
        ChunkAccess chunk;
        // A negative slot means the chunk is outside the worker's cache; a cached miss is looked
        // up once and then stored.
        int slot = worker.nearby.slot(chunkX, chunkZ);
        if (slot >= 0) {
            chunk = worker.nearby.get(slot);
            if (chunk == null) {
                chunk = grid.chunkAt(chunkX, chunkZ);
                worker.nearby.put(slot, chunk);
            }
        } else {
            chunk = grid.chunkAt(chunkX, chunkZ);
        }
        // A chunk that has not reached the asked status is not handed out.
        return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    /** The grid's chunk for the light engine, or null to keep {@code original}. */
    public static LightChunk chunkForLighting(ServerLevel level, int chunkX, int chunkZ, LightChunk original) {
        InMemoryChunkGrid grid = LIGHTING.get();
        if (grid == null || grid.level != level) {
            return null;
        }
        long pos = ChunkPos.asLong(chunkX, chunkZ);
        // Only the core and halo are lit here; structure-margin chunks and chunks the grid does
        // not own fall back to the server's.
        return grid.inArea(chunkX, chunkZ, HALO) && grid.ownsLight(pos) ? grid.chunkAt(chunkX, chunkZ) : null;
    }

    /** Held chunks are lit by the server, unless the generated one replaces them. */
    private boolean ownsLight(long pos) {
        // Example: a held chunk that is also in replaced is lit from the grid.
        return !heldAtLight.contains(pos) || replaced.contains(pos);
    }

    private int index(int chunkX, int chunkZ) {
        // X-major with rows of chunksZ + 18. Example: chunk (minChunkX - 9, minChunkZ - 9) is
        // index 0.
        return (chunkX - minChunkX + STRUCTURE_MARGIN) * (chunksZ + 2 * STRUCTURE_MARGIN)
                + chunkZ - minChunkZ + STRUCTURE_MARGIN;
    }

    /** Whether the chunk lies within {@code margin} chunks of the core. */
    private boolean inArea(int chunkX, int chunkZ, int margin) {
        return chunkX >= minChunkX - margin && chunkX < minChunkX + chunksX + margin
                && chunkZ >= minChunkZ - margin && chunkZ < minChunkZ + chunksZ + margin;
    }

    private ProtoChunk chunkAt(int chunkX, int chunkZ) {
        // Read once, since dispose can null the field while workers still look up chunks.
        ProtoChunk[] all = chunks;
        return all != null && inArea(chunkX, chunkZ, STRUCTURE_MARGIN) ? all[index(chunkX, chunkZ)] : null;
    }

    /** The positions within {@code margin} chunks of the core, x-major. */
    private long[] positions(int margin) {
        long[] positions = new long[(chunksX + 2 * margin) * (chunksZ + 2 * margin)];
        int i = 0;
        for (int x = minChunkX - margin; x < minChunkX + chunksX + margin; x++) {
            for (int z = minChunkZ - margin; z < minChunkZ + chunksZ + margin; z++) {
                positions[i++] = ChunkPos.asLong(x, z);
            }
        }
        return positions;
    }

    void setParallelFeatures(boolean parallel) {
        this.parallelFeatures = parallel;
    }

    void setWorkerThreads(int threads) {
        this.workerThreads = threads;
    }

    int getStructureStageChunks() {
        // Structure starts over the whole margin plus references over the halo, matching the two
        // runs of STRUCTURES. Example: a 4 by 4 core gives 484 + 36 = 520.
        return positions(STRUCTURE_MARGIN).length + getPaddedChunksCount();
    }

    int getPaddedChunksCount() {
        return (chunksX + 2 * HALO) * (chunksZ + 2 * HALO);
    }

    int getCoreTotalChunks() {
        return chunksX * chunksZ;
    }

    long[] getCorePositions() {
        return positions(0);
    }

    long[] getTerrainPositions() {
        return positions(HALO);
    }

    boolean isCore(long pos) {
        return inArea(ChunkPos.getX(pos), ChunkPos.getZ(pos), 0);
    }

    ProtoChunk getChunk(int chunkX, int chunkZ) {
        return chunkAt(chunkX, chunkZ);
    }

    /** Runs a layer whose chunks touch only themselves (and read structure starts) over its area. */
    void executeLayer(ChunkLayer layer, ExecutorService pool, Runnable onChunkDone) {
        switch (layer) {
            case STRUCTURES -> {
                // Starts must all exist first: a halo chunk's references read starts up to eight
                // chunks away.
                run(positions(STRUCTURE_MARGIN), pool, parallelSteps,
                        chunk -> step(chunk, ChunkStatus.STRUCTURE_STARTS), onChunkDone);
                run(positions(HALO), pool, parallelSteps,
                        chunk -> step(chunk, ChunkStatus.STRUCTURE_REFERENCES), onChunkDone);
            }
            case TERRAIN_PIPELINE -> {
                long started = System.nanoTime();
                // These counters are shared; only their change over this run is kept.
                long[] cellsBefore = FastNoiseFill.cellCounts();
                long structuresBefore = DensityBounds.STRUCTURE_CHUNKS.sum();
                // Terrain always runs in parallel. After resetClimateSearch, a chunk's result does
                // not depend on which chunk its worker did before.
                run(positions(HALO), pool, true, this::terrain, onChunkDone);
                terrainNanos = System.nanoTime() - started;
                long[] cellsAfter = FastNoiseFill.cellCounts();
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = cellsAfter[i] - cellsBefore[i];
                }
                structureChunks = DensityBounds.STRUCTURE_CHUNKS.sum() - structuresBefore;
            }
            case CARVERS -> run(positions(HALO), pool, parallelSteps,
                    chunk -> step(chunk, ChunkStatus.CARVERS), onChunkDone);
            // FEATURES and LIGHTING write into neighbours and must go through executePhased.
            default -> throw new IllegalArgumentException(layer + " reaches into neighbours: run it phased");
        }
    }

    /**
     * Biomes, noise and surface of one chunk. The fused path runs the generator's own biome and fill steps with the
     * terrain speed-ups active, where no chunk around needs blending; elsewhere Minecraft's per-status steps run.
     */
    private void terrain(ProtoChunk chunk) {
        resetClimateSearch();
        if (!fusedTerrain) {
            step(chunk, ChunkStatus.BIOMES);
            step(chunk, ChunkStatus.NOISE);
            step(chunk, ChunkStatus.SURFACE);
            return;
        }
        ChunkPos pos = chunk.getPos();
        // The chunk and its eight neighbours, z outer. All lie within the structure margin, so
        // none is null while the grid lives.
        List<ChunkAccess> around = new ArrayList<>(9);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                around.add(chunkAt(pos.x + dx, pos.z + dz));
            }
        }
        // Where blending is needed, the per-status steps run, still with the terrain context
        // active.
        if (!FreshChunkBlending.canSkip(around, pos, 1, this::chunkAt)) {
            blendedChunks.incrementAndGet();
            TerrainGenerationContext.runActive(() -> {
                step(chunk, ChunkStatus.BIOMES);
                step(chunk, ChunkStatus.NOISE);
                step(chunk, ChunkStatus.SURFACE);
            });
            return;
        }
        NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) context.generator();
        NoiseBasedChunkGeneratorInvoker steps = (NoiseBasedChunkGeneratorInvoker) (Object) generator;
        RandomState randomState = level.getChunkSource().randomState();
        StructureManager structures = new StructureManager(level, chunk);
        NoiseSettings noise = generator.generatorSettings().value().noiseSettings();
        // Fill only where the noise range and the chunk's build range overlap.
        int minY = Math.max(noise.minY(), chunk.getMinBuildHeight());
        int maxY = Math.min(noise.minY() + noise.height(), chunk.getMaxBuildHeight());
        TerrainGenerationContext.runActive(() -> {
            steps.callDoCreateBiomes(Blender.empty(), randomState, structures, chunk);
            // Statuses are set by hand so that step() and status-checked lookups treat these steps
            // as done.
            chunk.setPersistedStatus(ChunkStatus.BIOMES);
            steps.callDoFill(Blender.empty(), structures, randomState, chunk,
                    Math.floorDiv(minY, noise.getCellHeight()), Math.floorDiv(maxY - minY, noise.getCellHeight()));
            // Primes the heightmaps the NOISE step would leave, which SURFACE and later steps
            // read.
            Heightmap.primeHeightmaps(chunk, ChunkStatus.NOISE.heightmapsAfter());
            chunk.setPersistedStatus(ChunkStatus.NOISE);
            step(chunk, ChunkStatus.SURFACE);
        });
    }

    /**
     * Forgets this thread's last climate search result, which the next biome lookup would start from: a chunk's
     * biomes then do not depend on which chunk the worker did before.
     */
    private void resetClimateSearch() {
        if (context.generator().getBiomeSource() instanceof MultiNoiseBiomeSource source) {
            try {
                // Drops this thread's remembered result.
                FlatClimateIndexAccess.lastResult(source.parameters()).remove();
            } catch (ReflectiveOperationException unreadable) {
                // a list without the index's fields keeps its own search
            }
        }
    }

    /**
     * Runs a layer whose chunks reach one chunk into their neighbours, over the core, in nine waves: chunks of one
     * wave are three apart, so no two running chunks touch a common chunk.
     */
    void executePhased(ChunkLayer layer, ExecutorService pool, Runnable onChunkDone) {
        boolean features = layer == ChunkLayer.FEATURES;
        if (!features && layer != ChunkLayer.LIGHTING) {
            throw new IllegalArgumentException(layer + " is not a phased layer");
        }
        long started = System.nanoTime();
        LongArrayList skipped = new LongArrayList();
        for (int wave = 0; wave < 9; wave++) {
            LongArrayList chunksOfWave = new LongArrayList();
            for (long pos : getCorePositions()) {
                int x = ChunkPos.getX(pos);
                int z = ChunkPos.getZ(pos);
                // floorMod keeps negative coordinates in 0..2. Example: chunk (-1, 4) is in wave 2
                // * 3 + 1 = 7. Chunks of one wave are multiples of three apart, so their 3 by 3
                // reaches never overlap.
                if (Math.floorMod(x, 3) * 3 + Math.floorMod(z, 3) != wave) {
                    continue;
                }
                // kept core chunks run no features, and held chunks the pregen keeps are lit by the server
                if (features ? featureSkip.contains(pos) : !ownsLight(pos)) {
                    skipped.add(pos);
                } else {
                    chunksOfWave.add(pos);
                }
            }
            // Features run in parallel only if both the grid and this tile allow it.
            run(chunksOfWave.toLongArray(), pool, features ? parallelSteps && parallelFeatures : parallelSteps,
                    features ? chunk -> step(chunk, ChunkStatus.FEATURES) : this::light, onChunkDone);
        }
        // Skipped chunks still count as done, so progress reaches the tile's total.
        skipped.forEach(pos -> onChunkDone.run());
        if (features) {
            featureNanos = System.nanoTime() - started;
            featureWaves = 9;
        }
    }

    private void light(ProtoChunk chunk) {
        // INITIALIZE_LIGHT must come before LIGHT.
        step(chunk, ChunkStatus.INITIALIZE_LIGHT);
        step(chunk, ChunkStatus.LIGHT);
        // Recorded so that dispose releases this light.
        lit.add(chunk.getPos().toLong());
    }

    /** Brings the chunk to the status through Minecraft's step, unless it is there already. */
    private void step(ProtoChunk chunk, ChunkStatus status) {
        // Statuses already reached are skipped. These include chunks adopted as FULL and chunks
        // that went through the fused terrain path.
        if (!chunk.getPersistedStatus().isOrAfter(status)) {
            // The join holds this worker until the step completes.
            STEPS[indexOf(status)].apply(context, null, chunk).join();
        }
    }

    private static int indexOf(ChunkStatus status) {
        ChunkStatus[] statuses = ChunkStatus.values();
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i] == status) {
                return i;
            }
        }
        throw new IllegalArgumentException(String.valueOf(status));
    }

    /** Work on one chunk of the grid. */
    @FunctionalInterface
    private interface ChunkTask {
        void run(ProtoChunk chunk);
    }

    /**
     * Runs the task for each position on the pool, all at once or one after another in a single pool task, and
     * returns once all ran; the first failure is rethrown (wrapped in a {@code CompletionException}).
     */
    private void run(long[] positions, ExecutorService pool, boolean parallel, ChunkTask task,
                     Runnable onChunkDone) {
        // Even in sequence the chunks run in a pool task, so the thread is a WorkerThread and its
        // lookups reach the grid.
        if (!parallel) {
            CompletableFuture.runAsync(() -> {
                for (long pos : positions) {
                    runOne(pos, task, onChunkDone);
                }
            }, pool).join();
            return;
        }
        CompletableFuture<?>[] running = new CompletableFuture<?>[positions.length];
        for (int i = 0; i < positions.length; i++) {
            long pos = positions[i];
            running[i] = CompletableFuture.runAsync(() -> runOne(pos, task, onChunkDone), pool);
        }
        CompletableFuture.allOf(running).join();
    }

    /** Runs the task on one chunk, with this grid and the chunks around it known to the worker. */
    private void runOne(long pos, ChunkTask task, Runnable onChunkDone) {
        ProtoChunk chunk = chunkAt(ChunkPos.getX(pos), ChunkPos.getZ(pos));
        if (chunk == null) {
            // chunkAt gives null once dispose has dropped the chunks.
            throw new IllegalStateException("The grid was released while its work ran");
        }
        WorkerThread worker = Thread.currentThread() instanceof WorkerThread thread ? thread : null;
        InMemoryChunkGrid previous = null;
        if (worker != null) {
            // Restored in finally, so the worker is left as before even when the task throws.
            previous = worker.grid;
            worker.grid = this;
            worker.nearby = RegionChunkCache.around(ChunkPos.getX(pos), ChunkPos.getZ(pos));
        }
        try {
            task.run(chunk);
        } finally {
            if (worker != null) {
                worker.grid = previous;
                worker.nearby = RegionChunkCache.NONE;
            }
        }
        // Only chunks that finished without failure are reported done.
        onChunkDone.run();
    }

    /** Replaces the grid's chunk with the finished column, so this tile's features see the finished neighbour. */
    void adoptSaved(long pos, SeamWrites.Final fin) {
        // The position must lie in the structure area, or chunk is null here.
        ProtoChunk chunk = chunkAt(ChunkPos.getX(pos), ChunkPos.getZ(pos));
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Copies, so the grid's chunk and fin share no sections.
            sections[i] = fin.sections()[i].copy();
        }
        // FULL makes step() skip every later status on this chunk.
        chunk.setPersistedStatus(ChunkStatus.FULL);
        fin.heightmaps().forEach((type, data) -> chunk.setHeightmap(type, data.clone()));
    }

    void setFeatureSkip(LongSet keptCore) {
        this.featureSkip = keptCore;
    }

    /** Copies the blocks of every halo chunk and kept core chunk, so the features' writes into them can be found. */
    void snapshotHalo(LongSet keptCore) {
        // A copy, so adding halo positions leaves the caller's set unchanged.
        LongSet targets = new LongOpenHashSet(keptCore);
        for (long pos : getTerrainPositions()) {
            if (!isCore(pos)) {
                targets.add(pos);
            }
        }
        for (long pos : targets) {
            // Taken before features run, so that diffs against these copies show the features'
            // writes.
            LevelChunkSection[] sections = chunkAt(ChunkPos.getX(pos), ChunkPos.getZ(pos)).getSections();
            LevelChunkSection[] copy = new LevelChunkSection[sections.length];
            for (int i = 0; i < sections.length; i++) {
                copy[i] = sections[i].copy();
            }
            snapshots.put(pos, copy);
        }
    }

    /** Per snapshotted chunk, the blocks this tile's features changed in it, in y, z, x order. */
    Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService pool) {
        // Workers put results concurrently. Chunks without changes get no entry.
        Map<Long, List<SeamWrites.Write>> writes = new java.util.concurrent.ConcurrentHashMap<>();
        long[] targets = snapshots.keySet().stream().mapToLong(Long::longValue).toArray();
        run(targets, pool, true, chunk -> {
            List<SeamWrites.Write> changed = SeamWrites.diff(snapshots.get(chunk.getPos().toLong()),
                    chunk.getSections(), chunk);
            if (!changed.isEmpty()) {
                writes.put(chunk.getPos().toLong(), changed);
            }
        }, () -> { });
        return new HashMap<>(writes);
    }

    /** The halo chunks, with the feature edges written into them, saved as they are (part-generated). */
    List<WorldChunkIO.EncodedChunk> encodePartGenerated(LongArrayList border, ExecutorService pool) {
        return encode(border.toLongArray(), pool, () -> { });
    }

    void setLightOwnership(LongSet heldAtLight, LongSet replaced) {
        this.heldAtLight = heldAtLight;
        this.replaced = replaced;
        // From here on, the light engine's lookups are answered by this grid.
        LIGHTING.set(this);
    }

    void executeSpawn(ExecutorService pool, LongSet heldToKeep, Runnable onChunkDone) {
        // Only chunks this tile saves get spawning; spawned counts the entities that step added.
        run(generated(heldToKeep), pool, true, chunk -> {
            int before = chunk.getEntities().size();
            step(chunk, ChunkStatus.SPAWN);
            spawned.addAndGet(chunk.getEntities().size() - before);
        }, onChunkDone);
    }

    /** The core chunks not in {@code heldToKeep}: those this tile saves. */
    private long[] generated(LongSet heldToKeep) {
        LongArrayList generated = new LongArrayList();
        for (long pos : getCorePositions()) {
            if (!heldToKeep.contains(pos)) {
                generated.add(pos);
            }
        }
        return generated.toLongArray();
    }

    /** The finished core chunks as full-status region-file frames, with the light the engine keeps for them. */
    List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService pool, LongSet heldToKeep, Runnable onChunkDone) {
        long[] positions = generated(heldToKeep);
        for (long pos : positions) {
            ProtoChunk chunk = chunkAt(ChunkPos.getX(pos), ChunkPos.getZ(pos));
            // Every chunk is checked before any is encoded, so a chunk behind SPAWN fails the call
            // with nothing written.
            if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.SPAWN)) {
                throw new IllegalStateException("Chunk " + chunk.getPos() + " is not generated yet ("
                        + chunk.getPersistedStatus() + ")");
            }
        }
        return encode(positions, pool, onChunkDone);
    }

    private List<WorldChunkIO.EncodedChunk> encode(long[] positions, ExecutorService pool, Runnable onChunkDone) {
        WorldChunkIO.EncodedChunk[] encoded = new WorldChunkIO.EncodedChunk[positions.length];
        Map<Long, Integer> order = new HashMap<>();
        for (int i = 0; i < positions.length; i++) {
            order.put(positions[i], i);
        }
        run(positions, pool, true, chunk -> {
            // Only chunks at SPAWN or later become FULL; part-generated halo chunks are saved at
            // their status.
            if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.SPAWN)) {
                step(chunk, ChunkStatus.FULL);
            }
            RegionFileVersion version = RegionFileVersion.VERSION_DEFLATE;
            FramedChunkBuffer framed = new FramedChunkBuffer(version.getId());
            // Closing the stream flushes the compressor into framed, which must happen before
            // frame() reads it.
            try (DataOutputStream out = new DataOutputStream(version.wrap(framed))) {
                NbtIo.write(ChunkSerializer.write(level, chunk), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            WorldChunkIO.EncodedChunk chunkFrame = new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            // The result keeps the order of positions, whatever order the workers finish in; the
            // map is only read here.
            encoded[order.get(chunk.getPos().toLong())] = chunkFrame;
            encodedBytes.addAndGet(chunkFrame.frame().remaining());
            encodedChunks.incrementAndGet();
        }, onChunkDone);
        // Once run returns without failure, every slot is filled.
        return List.of(encoded);
    }

    String getTerrainDiagnostics() {
        // At least 1, so a grid with no counted cells does not divide by zero.
        long total = Math.max(1, cells[0] + cells[1] + cells[2]);
        return String.format("Terrain: %s, %d chunks in %.1fs", fusedTerrain ? "fused fast path" : "per-status path",
                getPaddedChunksCount(), terrainNanos / 1.0e9)
                + (fusedTerrain ? String.format(" (%d per-status for blending; noise cells %.0f%% air, %.0f%% solid,"
                + " %.0f%% per block; %d chunks shaped by structures)", blendedChunks.get(), 100.0 * cells[0] / total,
                100.0 * cells[1] / total, 100.0 * cells[2] / total, structureChunks) : "");
    }

    String getFeatureDiagnostics() {
        return String.format("Features: %d chunks (%d kept) in %d waves on %s in %.1fs",
                getCoreTotalChunks() - featureSkip.size(), featureSkip.size(), featureWaves,
                parallelSteps && parallelFeatures ? workerThreads + " threads" : "one thread",
                featureNanos / 1.0e9);
    }

    String getEncodeDiagnostics() {
        return String.format("Encoded %d chunks (%d KiB)", encodedChunks.get(), encodedBytes.get() / 1024);
    }

    int getSpawnedEntities() {
        return spawned.get();
    }

    /**
     * Releases the grid: its chunks and snapshots are dropped, it stops answering lookups, and the light engine is
     * asked to release the light of the chunks it lit that the server does not hold.
     *
     * @return completes when the light engine has released that light
     */
    synchronized CompletableFuture<Void> dispose() {
        // A second call returns the same future and releases nothing again.
        if (released != null) {
            return released;
        }
        // compareAndSet leaves a newer grid that was registered meanwhile in place.
        CURRENT.compareAndSet(this, null);
        LIGHTING.compareAndSet(this, null);
        ThreadedLevelLightEngineInvoker engine =
                (ThreadedLevelLightEngineInvoker) level.getChunkSource().getLightEngine();
        long[] litPositions;
        synchronized (lit) {
            litPositions = lit.toLongArray();
        }
        for (long pos : litPositions) {
            // Light of held chunks stays with the server.
            if (!heldAtLight.contains(pos)) {
                engine.callUpdateChunkStatus(new ChunkPos(pos));
            }
        }
        // From here on, chunkAt gives null: lookups fall back to the server, and runOne fails.
        chunks = null;
        snapshots.clear();
        released = level.getChunkSource().getLightEngine().waitForPendingTasks(minChunkX, minChunkZ);
        return released;
    }
}
