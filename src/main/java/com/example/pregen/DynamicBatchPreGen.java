package com.example.pregen;

import com.example.pregen.terrain.FastNoiseFill;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World pre-generator that works tile by tile.
 *
 * <p>For every tile the worker pool runs the generation layer by layer
 * ({@link ChunkLayer}) over an in-memory grid:
 * <ol>
 *   <li>{@code STRUCTURES} — structure starts and references</li>
 *   <li>{@code TERRAIN_PIPELINE} — biomes, noise and surface, either on the
 *       fused fast path or Minecraft's per-status path, chosen per world
 *       (see {@link WorldgenCompat})</li>
 *   <li>{@code CARVERS} — caves and aquifers</li>
 *   <li>{@code FEATURES} — decoration</li>
 *   <li>{@code LIGHTING} — light</li>
 *   <li>mob spawning</li>
 *   <li>encoding and saving</li>
 * </ol>
 *
 * <p>With {@link #overlapBatches} the lighting, spawning and saving of a tile
 * (its tail) run on a separate thread while the next tile generates. Feature
 * edges that cross tile borders are carried between tiles by {@link SeamWrites}.
 * If a tile fails on the fast paths, it is generated again the way Minecraft
 * does, and the rest of the run continues that way.
 */
public class DynamicBatchPreGen {

    private static final Logger LOGGER = LoggerFactory.getLogger("PreGenEngine");

    /** The target world. */
    private final ServerLevel level;
    /** Edge length of the whole area in blocks. */
    private final int worldSizeBlocks;
    /** Edge length of a tile in blocks. */
    private final int batchSizeBlocks;
    /** The number of worker threads available for parallel execution. */
    private final int parallelThreads;

    /** The shared worker pool for parallel execution. */
    private final PriorityWorkerPool workerPool;

    /** Urgent lane of the worker pool, used by the tail stages (light, spawn, encoding). */
    private final ExecutorService tailPool;

    /** The callback to send aggregated progress strings to the admin. */
    private final Consumer<String> progressCallback;

    /** The tile layout of the area. */
    private final ChunkBatchPlan batchPlan;

    /** The area's center in blocks (X axis). */
    private final int centerX;
    /** The area's center in blocks (Z axis). */
    private final int centerZ;

    private final AtomicBoolean started = new AtomicBoolean();

    /** True while a boss-bar update is queued/running on the server thread. */
    private final AtomicBoolean bossBarPending = new AtomicBoolean();
    /** Timestamp of the last ticker boss-bar update, to cap it to ~1 Hz. */
    private final AtomicLong lastBossBarAt = new AtomicLong();
    /** The boss bar shown in the world while generation runs. */
    private ServerBossEvent bossBar;

    /** Run a {@link PreGenProfiler} alongside the generation. */
    private volatile boolean profiling;

    private volatile PreGenConfig.TerrainPipeline terrainPipeline = PreGenConfig.TerrainPipeline.AUTO;

    /** Run per-chunk work on the worker pool (vs. one chunk at a time). */
    private volatile boolean parallelSteps = true;

    private boolean parallelFeatures = true;

    /** Keep features on all threads even when other mods keep state in feature placement. */
    private volatile boolean alwaysParallelFeatures;

    /** Collect the heap after every batch. */
    private volatile boolean releaseMemoryEachBatch = true;

    /** Keep chunks that already exist instead of regenerating them. */
    private volatile boolean skipExistingChunks;

    /** The chunks found in the area's region files when the run started. */
    private WorldChunkIO.StoredChunks storedAtStart = WorldChunkIO.StoredChunks.NONE;

    /** Feature edges and stored-chunk imports carried between tiles. */
    private final SeamWrites seams = new SeamWrites();

    /** Batches skipped because all core chunks already existed. */
    private volatile int existingBatches;

    /** Chunks written to region files by this run. */
    private final AtomicInteger writtenChunks = new AtomicInteger();

    /** Chunks kept because they already existed. */
    private final AtomicInteger keptExistingChunks = new AtomicInteger();

    /** The chunk read/write access, resolved when the run starts. */
    private WorldChunkIO chunkIO;

    private boolean fusedTerrain;
    /** Last submitted but not yet finished region write. */
    private volatile CompletableFuture<WorldChunkIO.WriteResult> pendingWrite;

    /** Light and save a tile while the next one generates. */
    private volatile boolean overlapBatches = Boolean.parseBoolean(
            // Overlapping batches keeps two tiles of chunk data alive.
            System.getProperty("fastpregen.overlapBatches", "true"));

    /** The thread that finishes one tile while the workers generate the next. */
    private ExecutorService tailExecutor;

    /** The previous tile's remaining work (light, save). */
    private volatile CompletableFuture<Void> pendingTail = CompletableFuture.completedFuture(null);

    /** The batch whose tail is running or last ran, for the progress display. */
    private volatile BatchTail runningTail;

    /** Guards the chunk counters and the running tail against the reporter. */
    private final Object progressLock = new Object();

    private volatile WorldChunkIO.WriteResult pendingWriteResult;

    private volatile boolean isRunning = true;
    private volatile boolean isCancelled;
    /** Set after a fast-path failure: the rest of the run generates the way Minecraft does. */
    private volatile boolean safeMode;
    /** Carried edge writes taken from the store for the current batch's core chunks. */
    private Map<Long, List<SeamWrites.Write>> takenThisBatch = new HashMap<>();
    /** Set once features ran: the taken writes are in the world and cannot be handed back. */
    private boolean seamsCommitted;
    /** Set when the previous tile's tail failed: no fast-path failure of the tile generating now. */
    private boolean tailFailed;
    /** Test hook: runs on the worker pool right before the features stage. */
    static volatile IntConsumer testFailureBeforeFeatures;

    private volatile int currentBatchIndex;
    private volatile int completedBatchesCount;
    private volatile String currentStageName = "Queued";

    private volatile int currentMinX;
    private volatile int currentMinZ;

    private volatile long totalStartTime = System.currentTimeMillis();
    private volatile long totalEndTime;

    private volatile int completedChunksCount;

    /**
     * One phase of one tile, for the progress bar.
     *
     * <p>While a tile's tail (light, save) still overlaps the next tile's head,
     * the displayed percentage covers both.
     */
    private static final class StageProgress {
        final String name;
        final int total;

        final long startedAt = System.currentTimeMillis();
        final AtomicInteger done = new AtomicInteger();
        volatile long endedAt;

        /** Completed chunks at stage entry, plus the overlapped tail's tile. */
        int baseChunks;

        /** The tile whose tail was still running when this stage started. */
        BatchTail overlappedTail;

        /** Chunks of the owning tile. */
        int tileChunks;

        /** 0-based position in the tile's 7-phase pipeline, shared with the tail. */
        int phase;

        StageProgress(String name, int total) {
            this.name = name;
            this.total = total;
        }

        long elapsedMillis() {
            // At least 1 ms, so speed never divides by zero. Once endedAt is set, the elapsed time
            // stops growing.
            return Math.max(1, (endedAt == 0 ? System.currentTimeMillis() : endedAt) - startedAt);
        }

        double percent() {
            // A zero-total stage reads 0%, and a done count above total still reads 100%.
            return total > 0 ? Math.min(100.0, 100.0 * done.get() / total) : 0.0;
        }

        double speed() {
            return 1000.0 * done.get() / elapsedMillis();
        }
    }

    /** The current stage's progress; never null so the reporter can read it lock-free. */
    private volatile StageProgress activeStage = new StageProgress("Queued", 0);

    /** The number of progress phases of one tile (six stages and the encoding). */
    private static final int PROGRESS_PHASES = 7;

    /** Chunks of the tile whose pipeline is running, for the progress bar. */
    private volatile int currentTileChunks;

    /** Position of the current stage in the tile's pipeline, for the progress bar. */
    private int currentPhase;

    private volatile boolean generationCompleted;
    /** Why the run stopped before finishing; null while running or when done. */
    private volatile String stoppedMessage;

    /** Set when the run stopped with an exception. */
    private volatile boolean failed;

    /** Minimum gap between two console progress lines. */
    private static final long PROGRESS_LOG_INTERVAL_MS = 3000L;

    /** When the last progress line was logged; gates the frequent call sites. */
    private final AtomicLong lastProgressLogAt = new AtomicLong();

    /** Keeps the progress line, boss bar and ETA fresh between stage events. */
    private ScheduledExecutorService progressTicker;

    /** The world's record of finished chunks and the last run's parameters. */
    private volatile PreGenSaveFile saveFile;

    /** Chunks of whole tiles this start skipped as already done. */
    private volatile int resumedChunks;

    private volatile int resumedBatches;

    /** Per-step timings of the current tile, for the debug log. */
    private final StringBuilder stageTimes = new StringBuilder();

    /** Feature summary of the current tile, for the debug log. */
    private String featureDiagnostics = "";

    /** Terrain summary of the current tile, for the debug log. */
    private String terrainDiagnostics = "";

    /**
     * Everything one tile leaves to its tail: the grid to light, spawn and
     * encode, the part-generated border chunks to save and the feature edges
     * to merge into stored chunks.
     *
     * <p>The tile's stages keep counting on the bar via {@link #stage} and
     * {@link #firstPhase} while the tail thread finishes them.
     */
    private static final class BatchTail {
        final int index;
        final int total;
        final ChunkBatchPlan.Tile tile;
        final InMemoryChunkGrid grid;
        /** Core positions whose existing data the tail must keep. */
        final LongSet done;
        final long startedAt;
        /** Encoded part-generated border chunks to save. */
        final List<WorldChunkIO.EncodedChunk> partGenerated;
        /** Feature edges to merge into stored chunks. */
        final Map<Long, List<SeamWrites.Write>> intoSaved;
        /** This tile's head stage times, ahead of its tail times. */
        final String headTimes;
        final String terrainDiagnostics;
        final String featureDiagnostics;
        /** 0-based position of the first tail phase in the tile's 7-phase pipeline. */
        final int firstPhase;
        /** The tail's current stage; null until the tail starts. */
        volatile StageProgress stage;
        volatile boolean finished;

        BatchTail(int index, int total, ChunkBatchPlan.Tile tile, InMemoryChunkGrid grid,
                  LongSet done, long startedAt, List<WorldChunkIO.EncodedChunk> partGenerated,
                  Map<Long, List<SeamWrites.Write>> intoSaved, String headTimes, String terrainDiagnostics,
                  String featureDiagnostics, int firstPhase) {
            this.index = index;
            this.total = total;
            this.tile = tile;
            this.grid = grid;
            this.done = done;
            this.startedAt = startedAt;
            this.partGenerated = partGenerated;
            this.intoSaved = intoSaved;
            this.headTimes = headTimes;
            this.terrainDiagnostics = terrainDiagnostics;
            this.featureDiagnostics = featureDiagnostics;
            this.firstPhase = firstPhase;
        }

        /** The tile's overall progress in {@code 0..1}. */
        double fraction() {
            StageProgress current = stage;
            if (current == null) {
                // Before the tail's first stage starts, the tile counts as far as the head got,
                // e.g. 4/7.
                return firstPhase / (double) PROGRESS_PHASES;
            }
            // A finished stage counts whole even when its done counter lags.
            double within = current.endedAt != 0 ? 1.0 : current.percent() / 100.0;
            return (current.phase + within) / PROGRESS_PHASES;
        }
    }

    /**
     * Creates a new dynamic batch pre-generator for Ultra Fast Pregen, centered on [0, 0].
     *
     * @param level            The target world.
     * @param worldSizeK       The world size in thousands of blocks (K).
     * @param batchSizeK       The batch size in thousands of blocks (K). E.g., 1 = 1000 blocks.
     * @param parallelThreads  The number of parallel threads to use for this generation.
     * @param progressCallback The callback to report progress.
     */
    public DynamicBatchPreGen(final ServerLevel level,
                              final int worldSizeK,
                              final int batchSizeK,
                              final int parallelThreads,
                              final Consumer<String> progressCallback) {
        // multiplyExact throws ArithmeticException instead of wrapping when batchSizeK * 1000
        // overflows an int.
        this(level, worldSizeK, Math.multiplyExact(batchSizeK, 1000), parallelThreads, 0, 0, progressCallback);
    }

    /**
     * Creates a pre-generator bound to a center and a block-exact batch size.
     *
     * @param level            The target world.
     * @param worldSizeK       The world size in thousands of blocks (K).
     * @param batchSizeBlocks  The batch edge length in blocks.
     * @param parallelThreads  The number of parallel worker threads.
     * @param centerX          The center X in blocks.
     * @param centerZ          The center Z in blocks.
     * @param progressCallback The callback to send aggregated progress strings to the admin.
     */
    public DynamicBatchPreGen(final ServerLevel level,
                              final int worldSizeK,
                              final int batchSizeBlocks,
                              final int parallelThreads,
                              final int centerX,
                              final int centerZ,
                              final Consumer<String> progressCallback) {
        this.level = level;
        this.centerX = centerX;
        this.centerZ = centerZ;
        // This throws ArithmeticException on overflow, like the batch size.
        this.worldSizeBlocks = Math.multiplyExact(worldSizeK, 1000);
        this.batchSizeBlocks = batchSizeBlocks;
        this.parallelThreads = parallelThreads;
        this.batchPlan = new ChunkBatchPlan(worldSizeBlocks, batchSizeBlocks, centerX, centerZ);

        this.workerPool = new PriorityWorkerPool(parallelThreads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new InMemoryChunkGrid.WorkerThread(r, "PreGen-Worker-" + count.getAndIncrement());
                // Daemon threads, so the workers never keep the JVM alive on their own.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1); // one below normal priority
                return t;
            }
        });
        this.tailPool = workerPool.urgent();

        // A null callback becomes a no-op, so log never needs a null check.
        this.progressCallback = progressCallback != null ? progressCallback : aggregated -> {};
    }

    /**
     * Requests a cancellation: the running tile finishes and is saved, and no
     * further tile starts.
     */
    public void cancel() {
        isCancelled = true;
    }

    /** Overlap a tile's light+save tail with the next tile's generation. */
    public void setOverlapBatches(final boolean overlap) {
        this.overlapBatches = overlap;
    }

    void setTerrainPipeline(final PreGenConfig.TerrainPipeline pipeline) {
        this.terrainPipeline = pipeline;
    }

    void setReleaseMemoryEachBatch(final boolean release) {
        this.releaseMemoryEachBatch = release;
    }

    void setSkipExistingChunks(final boolean skip) {
        this.skipExistingChunks = skip;
    }

    /** @param parallel run per-chunk work on the worker pool */
    void setParallelSteps(final boolean parallel) {
        this.parallelSteps = parallel;
    }

    /** Runs features on all threads even when other mods keep state in feature placement. */
    void setAlwaysParallelFeatures(final boolean always) {
        this.alwaysParallelFeatures = always;
    }

    /** Profiles this run with {@link PreGenProfiler}. */
    public void enableProfiling() {
        this.profiling = true;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public int getCompletedBatchesCount() {
        return completedBatchesCount;
    }

    public int getTotalBatchesCount() {
        return batchPlan.totalBatches();
    }

    public String getCurrentStageName() {
        return currentStageName;
    }

    // --- Progress getters ---

    /** The target level's id, e.g. {@code minecraft:overworld}. */
    public String getWorldName() {
        return level != null ? level.dimension().location().toString() : "-";
    }

    public int getCenterX() {
        return centerX;
    }

    public int getCenterZ() {
        return centerZ;
    }

    /** The minX of the current tile being processed in blocks. */
    public int getCurrentMinX() {
        return currentMinX;
    }

    /** The minZ of the current tile being processed in blocks. */
    public int getCurrentMinZ() {
        return currentMinZ;
    }

    public int getCompletedChunksCount() {
        return completedChunksCount;
    }

    public int getTotalWorldChunks() {
        return batchPlan.totalChunks();
    }

    public double getOverallPercent() {
        // Completed chunks only; the live bar uses the smooth getProgressPercent().
        return (completedChunksCount * 100.0) / getTotalWorldChunks();
    }

    /** Smooth 0-100 progress including the active tile's intra-tile stage fraction. */
    public double getProgressPercent() {
        if (generationCompleted) {
            return 100.0;
        }
        final StageProgress stage = activeStage;
        // Between tiles completedChunksCount only jumps; interpolating the active
        // tile's stage fraction keeps the bar fluid. When the next tile's head
        // runs beside the previous tile's tail, both are counted and the tail's
        // unfinished share is taken back out.
        double inFlight = 0;
        if (stage.tileChunks > 0) {
            // Worked example: a 100-chunk tile in phase 2 whose stage is half done adds 100 * (2 +
            // 0.5) / 7 ≈ 35.7 chunks to baseChunks. A stage with endedAt set counts as a whole
            // phase, however far its done counter got.
            inFlight = stage.baseChunks
                    + stage.tileChunks * (stage.phase
                    + (stage.endedAt != 0 ? 1 : stage.percent() / 100.0)) / PROGRESS_PHASES;
            final BatchTail tail = stage.overlappedTail;
            if (tail != null && !tail.finished) {
                // baseChunks already includes the overlapped tail's whole tile, so the share that
                // tail has not finished is taken back out. Example: a 100-chunk tail at fraction
                // 5/7 removes 100 * 2/7 ≈ 28.6 chunks. Once the tail is finished, its tile is in
                // completedChunksCount too, and keeping it in baseChunks stays correct.
                inFlight -= tail.tile.totalChunks() * (1.0 - tail.fraction());
            }
        }
        // Capped at 99.9 so the bar reads 100 only after generationCompleted. The max with
        // completedChunksCount keeps it from falling below the tiles already finished.
        return Math.min(99.9, Math.max(completedChunksCount, inFlight) * 100.0 / getTotalWorldChunks());
    }

    // --- Progress reporting ---------------------------------------------

    /** The single console progress line, throttled by {@link #PROGRESS_LOG_INTERVAL_MS}. */
    private String progressMessage() {
        return String.format("[Ultra Fast Pregen] Progress: %.1f%% | Speed: %.1f chunks/s | ETA: %s",
                getProgressPercent(), getChunksPerSecond(), getEstimatedRemainingTime());
    }

    /** Logs the progress line at most once per interval; safe from any thread. */
    private void reportProgress() {
        reportProgress(false);
    }

    /** @param force log regardless of the interval (the final progress line). */
    private void reportProgress(final boolean force) {
        final long now = System.currentTimeMillis();
        if (!force) {
            final long last = lastProgressLogAt.get();
            // last == 0 means nothing was logged yet, so the first call logs at once.
            if (last != 0 && now - last < PROGRESS_LOG_INTERVAL_MS) {
                return;
            }
            // Only the thread whose compareAndSet succeeds logs. A thread that loses the race
            // skips this interval.
            if (!lastProgressLogAt.compareAndSet(last, now)) {
                return; // another thread is logging right now
            }
        } else {
            // A forced line always logs and restarts the interval.
            lastProgressLogAt.set(now);
        }
        log(progressMessage());
    }

    private void startProgressTicker() {
        // Ticks every 250ms; the gates keep the 3s log interval and the 1s
        // boss-bar cap.
        progressTicker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread t = new Thread(runnable, "PreGen-Progress");
            t.setDaemon(true);
            return t;
        });
        progressTicker.scheduleAtFixedRate(() -> {
            try {
                // Ticks after the run ends report nothing.
                if (!isRunning || generationCompleted) {
                    return;
                }
                reportProgress();
                final long now = System.currentTimeMillis();
                final long last = lastBossBarAt.get();
                // The same claim-by-compareAndSet caps ticker updates at one per second. Stage
                // events call updateBossBar directly, outside this cap.
                if (now - last >= 1000 && lastBossBarAt.compareAndSet(last, now)) {
                    updateBossBar();
                }
            } catch (final RuntimeException failure) {
                LOGGER.warn("[PreGen] Progress report failed", failure);
            }
        }, 250, 250, TimeUnit.MILLISECONDS);
    }

    // --- Current stage progress -----------------------------------------

    /** Completed chunks in the current stage. */
    public int getStageDoneChunks() {
        return activeStage.done.get();
    }

    /** Total chunks of the current stage. */
    public int getStageTotalChunks() {
        return activeStage.total;
    }

    /** Current stage progress in 0–100. */
    public double getStagePercent() {
        return activeStage.percent();
    }

    /** Current stage speed in chunks/s since the stage started. */
    public double getStageChunksPerSecond() {
        return activeStage.speed();
    }

    /**
     * Chunks counted as done, including the active tile's intra-tile stage
     * progress, so speed and ETA stay smooth mid-tile.
     */
    private double progressedChunks() {
        // This never falls below the chunks of finished tiles.
        return Math.max(completedChunksCount, getProgressPercent() / 100.0 * getTotalWorldChunks());
    }

    /** Chunks done by this run, without the tiles skipped as already done. */
    private double generatedChunks() {
        // Example: 4000 progressed chunks with 1000 resumed gives 3000 generated by this run.
        return Math.max(0.0, progressedChunks() - resumedChunks);
    }

    /** Chunks of tiles this start skipped as already done. */
    public int getResumedChunksCount() {
        return resumedChunks;
    }

    /** Tiles this start skipped as already done. */
    public int getResumedBatchesCount() {
        return resumedBatches;
    }

    /** Realtime generation speed in chunks/s for the work done in this run. */
    public double getRealtimeChunksPerSecond() {
        final long elapsedMs = getElapsedMillis();
        return elapsedMs > 0 ? generatedChunks() * 1000.0 / elapsedMs : 0.0;
    }

    /** Elapsed task runtime in ms. */
    public long getElapsedMillis() {
        final long end = totalEndTime;
        return Math.max(0, (end == 0 ? System.currentTimeMillis() : end) - totalStartTime);
    }

    /**
     * Remaining-time estimate from the measured average speed; the first
     * three seconds show "Calculating..." instead.
     */
    public String getEstimatedRemainingTime() {
        if (completedChunksCount == getTotalWorldChunks()) {
            return "0s";
        }
        if (!isRunning) {
            return "--";
        }

        final long elapsedMs = getElapsedMillis();
        final double done = generatedChunks();
        // A resumed run starts with nothing generated, so the estimate waits for real work.
        if (done <= 0 || elapsedMs < 3_000L) {
            return "Calculating...";
        }

        final double freshWorkLeft = getTotalWorldChunks() - progressedChunks();
        // Example: 600 chunks generated in 60 s with 1200 left gives 120000 ms, shown as "2m 00s".
        return formatDuration((long) (freshWorkLeft * elapsedMs / done));
    }

    /** Throughput of this run in chunks per second. */
    public double getChunksPerSecond() {
        return getRealtimeChunksPerSecond();
    }

    /** Formats a millisecond duration as {@code 1h 25m 10s} / {@code 25m 10s} / {@code 10s}. */
    public static String formatDuration(final long totalMs) {
        if (totalMs < 0) {
            return "0s";
        }
        // Example: 5110000 ms is 5110 s, shown as "1h 25m 10s".
        final long seconds = totalMs / 1000;
        final long hours = seconds / 3600;
        final long minutes = (seconds % 3600) / 60;
        final long secs = seconds % 60;
        if (hours > 0) {
            return String.format("%dh %02dm %02ds", hours, minutes, secs);
        } else if (minutes > 0) {
            return String.format("%dm %02ds", minutes, secs);
        } else {
            return String.format("%ds", secs);
        }
    }

    /** The start-of-run {@link FastNoiseFill#cellCounts()} snapshot. */
    private long[] cellsAtStart;

    /** Logs what share of the noise cells the fast terrain fill decided without per-block work. */
    private void logCellSkipping() {
        final long[] now = FastNoiseFill.cellCounts();
        // These are deltas against the start snapshot. Example: 600 air, 300 solid and 100
        // per-block cells log as 90%.
        final long air = now[0] - cellsAtStart[0];
        final long solid = now[1] - cellsAtStart[1];
        final long block = now[2] - cellsAtStart[2];
        final long total = air + solid + block;
        if (total == 0) {
            return; // fast fill was not active for any chunk of this run
        }
        log(String.format("[PreGen] Cell-skipping fill: %.0f%% of noise cells decided without "
                        + "per-block work (air %d, solid %d, per block %d)",
                100.0 * (air + solid) / total, air, solid, block));
    }

    /**
     * Runs the pre-generation task from start to finish.
     */
    public void start() {
        // a task runs only once
        if (!started.compareAndSet(false, true)) {
            log("[PreGen] This generation task has already started!");
            return;
        }
        // The start time is reset here, so the gap between construction and start does not count
        // toward speed and ETA.
        totalStartTime = System.currentTimeMillis();
        // FastNoiseFill keeps running totals across runs, so logCellSkipping reports only the
        // difference from this snapshot.
        cellsAtStart = FastNoiseFill.cellCounts();
        boolean runCompleted = false;
        String finalStatus = "Failed";
        startProgressTicker();
        final PreGenProfiler profiler = profiling
                ? PreGenProfiler.start(level.getServer().getServerDirectory(), this::log)
                : null;
        try {
            final int batchesPerAxis = batchPlan.tilesPerAxis();
            final int totalBatches = getTotalBatchesCount();

            log(String.format(
                    "[PreGen] Target: %dx%d blocks (%d Chunks) in %s centered on [%d, %d] "
                            + "(blocks %d..%d, %d..%d) | Batch: %dx%d blocks | Total Batches: %d | Worker Threads: %d",
                    worldSizeBlocks, worldSizeBlocks, getTotalWorldChunks(),
                    level.dimension().location(), centerX, centerZ,
                    batchPlan.minBlockX(), batchPlan.minBlockX() + worldSizeBlocks - 1,
                    batchPlan.minBlockZ(), batchPlan.minBlockZ() + worldSizeBlocks - 1,
                    batchSizeBlocks, batchSizeBlocks, totalBatches, parallelThreads));

            chunkIO = WorldChunkIO.forLevel(level);
            if (EXPLICIT_GC_DISABLED) {
                log("[PreGen] The JVM runs with -XX:+DisableExplicitGC: memory is returned by "
                        + "its own collections, not after each batch.");
            }

            final WorldgenCompat.TerrainChoice terrainChoice =
                    WorldgenCompat.chooseTerrainPath(level.getChunkSource().getGenerator(), terrainPipeline);
            fusedTerrain = terrainChoice.fused();
            // features run on all threads unless other mods keep state in
            // feature placement (or parallel_features=always says otherwise)
            final List<String> featurePlacementMods = WorldgenCompat.featurePlacementMixins();
            // Features run in parallel only when per-chunk work is parallel at all, and either no
            // mod hooks feature placement or parallel_features=always overrides that.
            parallelFeatures = parallelSteps
                    && (featurePlacementMods.isEmpty() || alwaysParallelFeatures);
            log("[PreGen] Terrain pipeline: " + (terrainChoice.fused()
                    ? "fused fast path" : "Minecraft per-status path") + " (" + terrainChoice.reason() + ")"
                    + " | Cell-skipping noise fill: " + (terrainChoice.fused() && WorldgenCompat.fastNoiseFillAllowed()
                    ? "on" : "off")
                    + " | Structures, caves and features: " + (parallelSteps
                    ? parallelThreads + " threads" : "one chunk at a time (parallel_steps=false)")
                    + (parallelSteps && !parallelFeatures
                    ? ", except features one chunk at a time (other mods keep state in feature "
                    + "placement " + featurePlacementMods + "; parallel_features=always runs them "
                    + "on all threads too)"
                    : parallelSteps && !featurePlacementMods.isEmpty()
                    ? ", features too although other mods keep state in feature placement "
                    + featurePlacementMods + " (parallel_features=always: their features land in "
                    + "other places than chunk by chunk)" : "")
                    + (skipExistingChunks
                    ? ". Chunks that already exist (on disk or loaded) are kept; only missing chunks are generated."
                    : ". skip_existing_chunks=false: every chunk in the area is regenerated and overwritten.")
                    + (overlapBatches
                    ? " Each batch is lit and saved while the next one generates."
                    : " Batches run one at a time (too little free heap to hold two)."));

            openSaveFile();
            findStoredChunks();

            // Tiles run X outer, Z inner. isCancelled is checked before each tile, so a cancel
            // lets the running tile finish and stops before the next.
            for (int bx = 0; bx < batchesPerAxis && !isCancelled; bx++) {
                for (int bz = 0; bz < batchesPerAxis && !isCancelled; bz++) {
                    // The batch index is 1-based: it is incremented before the first tile.
                    currentBatchIndex++;
                    final ChunkBatchPlan.Tile tile = batchPlan.tile(bx, bz);
                    this.currentMinX = tile.minBlockX();
                    this.currentMinZ = tile.minBlockZ();

                    final long[] core = corePositions(tile);
                    // Without a save file no chunk counts as recorded, so done starts empty.
                    final LongSet done = saveFile != null
                            ? saveFile.doneAmong(core) : new LongOpenHashSet();
                    // chunks outside the record count as done only when
                    // skip_existing_chunks keeps existing ones
                    final boolean complete = done.size() == core.length;
                    // existingChunks may ask the server, so it runs only when the record alone
                    // does not cover the tile.
                    if (!complete && skipExistingChunks) {
                        done.addAll(existingChunks(core));
                    }
                    if (done.size() == core.length) {
                        // the previous tile's tail may still touch chunks
                        // near this tile: finish it first
                        awaitTail();
                        // complete is passed as recorded. It is true only when the save file's
                        // record alone covered every core chunk.
                        skipGeneratedBatch(currentBatchIndex, totalBatches, tile, complete);
                    } else if (overlapBatches) {
                        // generateWithFallback returns once features ran and the edges are routed.
                        // startTail then waits for the previous tail and starts this tile's light
                        // and save on the tail thread.
                        startTail(generateWithFallback(currentBatchIndex, totalBatches, tile, done));
                    } else {
                        processBatch(currentBatchIndex, totalBatches, tile, done);
                    }
                }
            }

            // The tail goes first because it queues the last tile's writes, which
            // awaitPendingWrites then waits for.
            awaitTail();
            awaitPendingWrites();
            // stop the timer once the last write landed
            totalEndTime = System.currentTimeMillis();
            log(String.format("[Ultra Fast Pregen] Generated and saved %d chunks; kept %d chunks that already existed "
                            + "(%d whole batches skipped).",
                    writtenChunks.get(), resumedChunks + keptExistingChunks.get(), resumedBatches));
            if (seams.carriedForward() + seams.mergedBack() + seams.borderChunksSaved() > 0) {
                log(String.format("[Ultra Fast Pregen] Edges: %d feature blocks carried into later "
                                + "batches, %d merged into stored chunks (%d existing chunks joined), "
                                + "%d read back from part-generated chunks, "
                                + "%d border chunks saved part-generated.",
                        seams.carriedForward(), seams.mergedBack(), seams.joinedExisting(),
                        seams.importedWrites(), seams.borderChunksSaved()));
            }
            // All three must hold: every chunk and every tile was counted (skipped tiles count
            // too), and the last write finished without failure or cancellation. A cancel leaves
            // this false, so the save file records the run as unfinished.
            runCompleted = completedChunksCount == getTotalWorldChunks()
                    && completedBatchesCount == totalBatches
                    // a failed final write must not count as a completed run:
                    // a resume would skip chunks that never reached disk
                    && (pendingWrite == null
                        || (pendingWrite.isDone()
                            && !pendingWrite.isCompletedExceptionally()
                            && !pendingWrite.isCancelled()));
            if (runCompleted) {
                generationCompleted = true;
                reportProgress(true);
                updateBossBar();
                finalStatus = "Completed";
                logCellSkipping();
                log(String.format("[PreGen] All %d batches (%d Chunks) completed successfully in %s! "
                                + "Average Speed: %.1f chunks/s",
                        completedBatchesCount, completedChunksCount,
                        formatDuration(getElapsedMillis()), getChunksPerSecond()));
            } else {
                finalStatus = "Cancelled";
                stoppedMessage = String.format("%s: stopped at %.1f%%",
                        "Ultra Fast Pregen", getProgressPercent());
                log(String.format("[PreGen] Pre-generation was cancelled after %d/%d completed batches "
                                + "(%d/%d chunks, %s).",
                        completedBatchesCount, totalBatches,
                        completedChunksCount, getTotalWorldChunks(),
                        formatDuration(getElapsedMillis())));
            }
        } catch (Throwable t) {
            LOGGER.error("[PreGen] Error during world pre-generation", t);
            log("[PreGen] Error during pre-generation: " + t.getMessage());
            failed = true;
            stoppedMessage = String.format("%s: stopped by an error at %.1f%% (see the server log)",
                    "Ultra Fast Pregen", getProgressPercent());
        } finally {
            try {
                // the last tile's tail must not outlive the run
                awaitTail();
            } catch (Throwable t) {
                LOGGER.error("[PreGen] Finishing the last batch failed", t);
            }
            // This runs even after a failure, so a write already queued completes before the save
            // file is written below.
            try {
                awaitPendingWrites();
            } catch (Throwable t) {
                LOGGER.error("[PreGen] Saving the last tile failed", t);
            }
            // a failure skips setting the end time above
            if (totalEndTime == 0) {
                totalEndTime = System.currentTimeMillis();
            }
            if (saveFile != null) {
                // runCompleted stays false on cancel or failure, so the record shows the run as
                // unfinished.
                saveFile.setLastRun(
                        worldSizeBlocks / 1000, centerX, centerZ,
                        runCompleted);
                writeSaveFile();
            }
            if (profiler != null) {
                profiler.finish(this::log);
            }
            currentStageName = "Releasing memory";
            // The final cleanup sleeps two seconds before collecting.
            releaseMemory(true, currentBatchIndex);
            currentStageName = finalStatus;
            isRunning = false;
            // isRunning is already false, so a tick still in flight returns without reporting.
            // shutdownNow stops any later ticks.
            if (progressTicker != null) {
                progressTicker.shutdownNow();
            }
            // paint the stop message before the bar is hidden
            if (stoppedMessage != null) {
                updateBossBar();
            }
            hideBossBar();
            if (tailExecutor != null) {
                // awaitTail above has already waited for the last tail, so shutdown finds no work
                // left.
                tailExecutor.shutdown();
            }
            workerPool.shutdown();
        }
    }

    /**
     * {@code -XX:+DisableExplicitGC} turns {@link System#gc()} into a no-op,
     * so the memory release after a batch is skipped then.
     */
    private static final boolean EXPLICIT_GC_DISABLED =
            ManagementFactory.getRuntimeMXBean().getInputArguments()
                    .contains("-XX:+DisableExplicitGC");

    /**
     * Collects the heap and logs the heap use before and after. Best-effort:
     * interruption cancels the rest, a failure only logs a warning.
     */
    private void releaseMemory(final boolean finalCleanup, final int batchIndex) {
        if (!EXPLICIT_GC_DISABLED) {
            try {
                final long usedBefore = usedHeapMegabytes();
                if (finalCleanup) {
                    // give the worker threads time to drop their last references
                    Thread.sleep(2000);
                }

                final long startedAt = System.nanoTime();
                System.gc();
                final Runtime runtime = Runtime.getRuntime();
                log(String.format("%s heap in use %dMB -> %dMB (committed %dMB, max %dMB, GC %.1fs)",
                        finalCleanup ? "[PreGen] Memory cleanup:"
                                : String.format("  [%d/%d] Batch memory release:",
                                batchIndex, getTotalBatchesCount()),
                        usedBefore, usedHeapMegabytes(),
                        runtime.totalMemory() / (1024 * 1024),
                        runtime.maxMemory() / (1024 * 1024),
                        (System.nanoTime() - startedAt) / 1.0e9));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (final RuntimeException failure) {
                LOGGER.warn("[PreGen] Memory cleanup failed", failure);
            }
        }
    }

    private static long usedHeapMegabytes() {
        final Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    /** Loads the persisted record of already-generated chunks into RAM. */
    private void openSaveFile() {
        try {
            final PreGenSaveFile file = PreGenSaveFile.load(level);
            // A record from another seed is not used; the record starts over.
            if (file.seedChanged()) {
                log("[Ultra Fast Pregen] Save file " + file.file()
                        + " belongs to another world seed; starting a new record.");
            } else {
                log(String.format("[Ultra Fast Pregen] Save file loaded into RAM: %d chunks "
                                + "already generated in this world (%s).",
                        file.doneChunks(), file.file()));
            }
            // record this start's parameters right away, so an interrupted
            // run is still on record as unfinished
            file.setLastRun(worldSizeBlocks / 1000, centerX, centerZ, false);
            saveFile = file;
            writeSaveFile();
        } catch (final IOException | RuntimeException failure) {
            LOGGER.error("[PreGen] Could not read the save file", failure);
            log("[Ultra Fast Pregen] Could not read the save file (" + failure.getMessage()
                    + "); every chunk is generated and progress is not recorded.");
        }
    }

    /** Best-effort save of the record; a failure only logs a warning. */
    private void writeSaveFile() {
        final PreGenSaveFile file = saveFile;
        if (file == null) {
            return;
        }
        try {
            file.save();
        } catch (final IOException | RuntimeException failure) {
            LOGGER.warn("[PreGen] Could not write the save file {}", file.file(), failure);
        }
    }

    /**
     * Counts a tile whose core chunks need neither generating nor saving.
     *
     * @param recorded all core chunks are in the save file's record;
     *        otherwise some of them only exist in the world.
     */
    private void skipGeneratedBatch(final int batchIndex,
                                    final int totalBatches,
                                    final ChunkBatchPlan.Tile tile,
                                    final boolean recorded) {
        synchronized (progressLock) {
            completedChunksCount += tile.totalChunks();
            completedBatchesCount++;
        }
        // Skipped tiles count as resumed even when their chunks only exist in the world, so speed
        // and ETA leave them out.
        resumedChunks += tile.totalChunks();
        resumedBatches++;
        if (!recorded) {
            existingBatches++;
        }
        // a skipped core is never saved, so carried feature edges for it
        // must not linger in the store
        for (final long pos : corePositions(tile)) {
            // A skipped core chunk is marked handled but not generated here, and take drops the
            // writes carried for it.
            seams.markHandled(pos, false);
            seams.take(pos);
        }
        log(String.format("[%d/%d] Skipped Tile at Block [%d, %d]: all %d chunks %s.",
                batchIndex, totalBatches, tile.minBlockX(), tile.minBlockZ(), tile.totalChunks(),
                recorded ? "were already generated by Ultra Fast Pregen" : "already exist"));
        reportProgress();
    }

    /**
     * Reads the region headers of the area and a one-chunk border once, so
     * later existence checks are lookups.
     */
    private void findStoredChunks() {
        final LongOpenHashSet regions = new LongOpenHashSet();
        // This adds one chunk of border on each side. minChunkX is one below the area, and
        // maxChunkX = min + chunksX + 1 is one past the area's last chunk, so both border rows
        // fall inside the inclusive range.
        final int minChunkX = Math.floorDiv(batchPlan.minBlockX(), 16) - 1;
        final int minChunkZ = Math.floorDiv(batchPlan.minBlockZ(), 16) - 1;
        final int maxChunkX = minChunkX + batchPlan.chunksX() + 1;
        final int maxChunkZ = minChunkZ + batchPlan.chunksZ() + 1;
        // Shifting by 5 turns chunk coordinates into region coordinates (32 chunks per region),
        // rounding down for negatives. Example: area chunks 0..63 widen to -1..64 with the border,
        // giving regions -1..2 on each axis, so 16 region files.
        for (int rx = minChunkX >> 5; rx <= maxChunkX >> 5; rx++) {
            for (int rz = minChunkZ >> 5; rz <= maxChunkZ >> 5; rz++) {
                regions.add(ChunkPos.asLong(rx, rz));
            }
        }
        final long startedAt = System.nanoTime();
        // Fails the run before the first tile if the region headers cannot be read within two
        // minutes.
        storedAtStart = await(chunkIO.findStoredInRegions(regions), "reading the area's region headers");
        long fullyGenerated = 0;
        // The count leaves the border out: minChunkX + 1 up to maxChunkX - 1 is exactly the area.
        for (int x = minChunkX + 1; x < maxChunkX; x++) {
            for (int z = minChunkZ + 1; z < maxChunkZ; z++) {
                if (WorldChunkIO.isStored(storedAtStart.full(), ChunkPos.asLong(x, z))) {
                    fullyGenerated++;
                }
            }
        }
        log(String.format("[Ultra Fast Pregen] Existing chunks: %d fully generated in the area "
                        + "(checked %d region files in %.1fs).",
                fullyGenerated, regions.size(), (System.nanoTime() - startedAt) / 1.0e9));
    }

    /**
     * Prepares the grid's terrain chunks before features run:
     *
     * <ol>
     *   <li>chunks the server holds are left alone;</li>
     *   <li>finished chunks are adopted from earlier tiles' finals or read
     *       from disk;</li>
     *   <li>part-generated stored chunks are diffed against the generated
     *       terrain and imported as writes;</li>
     *   <li>carried edge writes are applied to new core chunks (taken) and to
     *       fresh halo chunks (peeked).</li>
     * </ol>
     *
     * @return the chunks the server currently holds
     */
    private LongSet prepareNeighbors(final InMemoryChunkGrid grid, final LongSet done,
                                     final LongSet keptCore, final LongSet freshHalo) {
        // These are all positions the grid holds terrain for, core and halo.
        final long[] staged = grid.getTerrainPositions();
        final LongSet held = await(
                WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(staged)),
                "the server's loaded chunk list");

        final LongArrayList readFinal = new LongArrayList();
        final LongArrayList readPart = new LongArrayList();
        final LongArrayList newCore = new LongArrayList();
        for (final long pos : staged) {
            final boolean isCore = grid.isCore(pos);
            // New core chunks are generated by this tile. Every other position, kept core or halo,
            // is only prepared for features to write into.
            if (isCore && !done.contains(pos)) {
                newCore.add(pos);
                if (SeamWrites.joinStoredChunks && storedPartGenerated(pos)) {
                    readPart.add(pos);
                }
            } else {
                if (isCore) {
                    // a kept core chunk is not generated, so its pending
                    // edge writes are dropped
                    seams.take(pos);
                }
                // Held chunks are neither adopted nor read from disk.
                if (held.contains(pos)) {
                    continue; // the server holds it
                }
                // finalized by an earlier tile: adopt its columns directly
                final SeamWrites.Final known = seams.finalOf(pos);
                if (known != null) {
                    grid.adoptSaved(pos, known);
                    if (isCore) {
                        keptCore.add(pos);
                    }
                    continue;
                }
                if (!SeamWrites.joinStoredChunks) {
                    if (!isCore) {
                        freshHalo.add(pos);
                    }
                    continue;
                }
                // With joining on, a kept core chunk or a finished neighbor is read as stored. Any
                // other halo chunk is generated fresh.
                if (isCore || generatedBefore(pos)) {
                    // kept core chunks and finished neighbors come from disk as they are
                    readFinal.add(pos);
                    continue;
                }
                // a halo chunk generated fresh here; a part-generated stored
                // version of it is read for its differences
                freshHalo.add(pos);
                if (storedPartGenerated(pos)) {
                    readPart.add(pos);
                }
            }
        }

        // start every read before waiting, so they overlap
        final Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new HashMap<>();
        // Each position lands in at most one of the two lists, so one map keyed by position holds
        // both reads.
        for (final long pos : readFinal) {
            reads.put(pos, chunkIO.load(pos));
        }
        for (final long pos : readPart) {
            reads.put(pos, chunkIO.load(pos));
        }

        final int minSection = level.getMinSection();
        final int sections = level.getSectionsCount();
        for (final long pos : readFinal) {
            final CompoundTag stored = await(reads.get(pos), "reading a stored chunk").orElse(null);
            final SeamWrites.Final fin = stored == null ? null
                    : SeamWrites.finalFromStored(stored, minSection, sections);
            if (fin == null) {
                continue; // missing or unreadable: this tile generates the chunk
            }
            // The result is kept as a final, so later tiles whose halo covers this chunk adopt it
            // without another disk read.
            seams.keepFinal(pos, fin, minSection);
            seams.markExisting(pos);
            grid.adoptSaved(pos, fin);
            if (grid.isCore(pos)) {
                keptCore.add(pos);
            }
        }

        for (final long pos : readPart) {
            // The chunk is marked read before the await, so a missing or unreadable chunk is not
            // read again by a later tile either.
            seams.markStoredRead(pos);
            final CompoundTag stored = await(reads.get(pos), "reading a stored chunk").orElse(null);
            if (stored == null || !SeamWrites.importStoredChunks) {
                continue;
            }
            // The diff is taken against the grid's freshly generated version of the chunk, so only
            // what the stored chunk adds or changes becomes writes.
            final List<SeamWrites.Write> diff = SeamWrites.diffStored(stored,
                    grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
            seams.importStored(pos, diff);
        }

        // carried writes land after all imports
        for (final long pos : newCore) {
            // take removes the writes from the store, since this tile generates and saves the
            // chunk. takenThisBatch holds them only so a retry can hand them back.
            final List<SeamWrites.Write> own = seams.take(pos);
            if (!own.isEmpty()) {
                // kept aside: it goes back to the store if the batch is retried
                takenThisBatch.put(pos, own);
                SeamWrites.applyToGenerating(grid.getChunk(
                        ChunkPos.getX(pos), ChunkPos.getZ(pos)), own);
            }
        }
        for (final LongIterator it = freshHalo.iterator(); it.hasNext(); ) {
            final long pos = it.nextLong();
            // not consumed: the tile that owns this chunk still needs its writes
            final List<SeamWrites.Write> ins = seams.peek(pos);
            if (!ins.isEmpty()) {
                SeamWrites.applyToGenerating(
                        grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)), ins);
            }
        }
        return held;
    }

    /**
     * Whether the chunk was stored part-generated when the run started and
     * has not been read since.
     */
    private boolean storedPartGenerated(final long pos) {
        // A chunk read once, whether imported or saved as a border, never counts as stored
        // part-generated again.
        if (seams.storedWasRead(pos)) {
            return false;
        }
        return WorldChunkIO.isStored(storedAtStart.present(), pos)
                && !WorldChunkIO.isStored(storedAtStart.full(), pos);
    }

    /**
     * Whether the chunk counts as finished: outside the area when it was
     * stored fully generated, inside when it is in the record or was stored
     * fully generated and is kept.
     */
    private boolean generatedBefore(final long pos) {
        final boolean full = WorldChunkIO.isStored(storedAtStart.full(), pos);
        final int x = ChunkPos.getX(pos);
        final int z = ChunkPos.getZ(pos);
        // Outside the area only the stored state counts. Inside, a chunk an earlier tile of this
        // run already handled counts when stored full, even without skip_existing_chunks.
        if (!batchPlan.containsChunk(x, z)) {
            return full;
        }
        final boolean recorded = saveFile != null && saveFile.isDone(x, z);
        if (seams.isHandled(pos)) {
            return recorded || full;
        }
        // && binds tighter than ||: the chunk is recorded, or both skipExistingChunks and full
        // hold.
        return recorded || skipExistingChunks && full;
    }

    /**
     * Core positions that already exist: stored fully generated at start, or
     * held fully generated by the server.
     */
    private LongSet existingChunks(final long[] core) {
        final LongSet existing = new LongOpenHashSet();
        final LongArrayList outsideSnapshot = new LongArrayList();
        for (final long pos : core) {
            // A chunk stored fully generated at start counts without asking the server.
            if (WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                existing.add(pos);
            } else {
                outsideSnapshot.add(pos);
            }
        }
        // only chunks not stored at start need asking the server
        if (!outsideSnapshot.isEmpty()) {
            existing.addAll(await(
                    WorldChunkIO.findHeldFullByServer(level, outsideSnapshot),
                    "the server's loaded chunk list"));
        }
        return existing;
    }

    /**
     * Runs one tile from start to finish, without overlap.
     */
    private void processBatch(final int batchIndex, final int totalBatches, final ChunkBatchPlan.Tile batch) {
        processBatch(batchIndex, totalBatches, batch, new LongOpenHashSet());
    }

    /**
     * Generates a tile, retrying once the way Minecraft does if the fast paths
     * fail. The retry also switches every later batch to that path. A failure
     * after features ran, after a cancel, in safe mode or of the previous
     * tile's tail is rethrown.
     */
    private BatchTail generateWithFallback(final int batchIndex, final int totalBatches,
                                           final ChunkBatchPlan.Tile batch, final LongSet done) {
        try {
            return generateBatch(batchIndex, totalBatches, batch, done);
        } catch (final RuntimeException | LinkageError | StackOverflowError failure) {
            // A retry happens at most once per run, and only before features ran. Each condition
            // rethrows instead: in safe mode the Minecraft path itself failed; after a cancel no
            // new work starts; once seams are committed the taken writes are already in the world;
            // and a tail failure belongs to the previous tile.
            if (safeMode || isCancelled || seamsCommitted || tailFailed) {
                throw failure;
            }
            // unwrap the pool's completion exceptions to name the real cause
            Throwable cause = failure;
            // This loops through nested wrappers and stops at a wrapper without a cause, which is
            // then reported itself.
            while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                    && cause.getCause() != null) {
                cause = cause.getCause();
            }
            final String involved = involvedMods(cause);
            LOGGER.warn("[PreGen] [{}/{}] Batch failed on the fast paths{}",
                    batchIndex, totalBatches, involved.isEmpty() ? "" : " (involving " + involved + ")", failure);
            log(String.format("[PreGen] [%d/%d] Batch failed on the fast paths%s: %s. Generating it "
                            + "again the way Minecraft does (per-status terrain, one chunk at a "
                            + "time); the rest of this run continues that way. terrain_pipeline=vanilla "
                            + "and parallel_steps=false do this from the start.",
                    batchIndex, totalBatches,
                    involved.isEmpty() ? "" : " (involving " + involved + ")", cause));
            safeMode = true;
            // the failed pass's taken writes go back to the store for the retry
            for (final Map.Entry<Long, List<SeamWrites.Write>> own : takenThisBatch.entrySet()) {
                seams.putBack(own.getKey(), own.getValue());
            }
            takenThisBatch = new HashMap<>();
            // The retry runs with safeMode set, so the grid is built without fused terrain,
            // parallel steps or parallel features, and the test hook is skipped.
            return generateBatch(batchIndex, totalBatches, batch, done);
        }
    }

    /** The mods whose code the failure stack touches, for the fallback notice. */
    static String involvedMods(final Throwable failure) {
        final Set<String> mods = new LinkedHashSet<>();
        // mixin handler methods carry their mod id ("handler$abc$modid$name")
        final Pattern handler = Pattern.compile(
                "^(?:handler|redirect|modify[a-zA-Z]*|localvar|wrapOperation|wrapWithCondition|wrapMethod)"
                        + "\\$[a-z0-9]+\\$([a-z0-9_.-]+)\\$");
        final List<String> ownPackages = List.of(
                "net.minecraft.", "com.mojang.", "java.", "jdk.", "sun.",
                "com.example.pregen.", "it.unimi.", "com.google.", "org.spongepowered.",
                "com.llamalad7.", "net.neoforged.", "net.fabricmc.", "net.minecraftforge.",
                "cpw.mods.", "org.slf4j.", "org.apache.");
        String firstOther = null;
        // This walks the cause chain and stops once four mod ids are collected.
        for (Throwable t = failure; t != null && mods.size() < 4; t = t.getCause()) {
            for (final StackTraceElement frame : t.getStackTrace()) {
                final Matcher matcher = handler.matcher(frame.getMethodName());
                // this mod's own handlers are not reported
                if (matcher.find() && !matcher.group(1).equals("ultrafastpregen")) {
                    mods.add(matcher.group(1));
                }
                final String type = frame.getClassName();
                // Only the first frame outside the known packages is kept. It is added after the
                // mixin ids, so it is listed last.
                if (firstOther == null
                        && ownPackages.stream().noneMatch(type::startsWith)) {
                    firstOther = type;
                }
            }
        }
        // the first class outside the known packages, for mods without mixins
        if (firstOther != null) {
            mods.add(firstOther);
        }
        return String.join(", ", mods);
    }

    private void processBatch(final int batchIndex, final int totalBatches,
                              final ChunkBatchPlan.Tile batch, final LongSet done) {
        finishBatch(generateWithFallback(batchIndex, totalBatches, batch, done), false);
    }

    /**
     * Hands a freshly generated tile to the tail thread, after the previous
     * tail has finished.
     */
    private void startTail(final BatchTail tail) {
        // Only one tail exists at a time: pendingTail holds a single future and there is one tail
        // thread. The previous tail must therefore end before this tile's tail is handed over.
        awaitTail();
        if (tailExecutor == null) {
            tailExecutor = Executors.newSingleThreadExecutor(runnable -> {
                Thread t = new Thread(runnable, "PreGen-Tail");
                t.setDaemon(true);
                return t;
            });
        }
        // read by the reporter from now on; not cleared when the tail ends
        runningTail = tail;
        // runAsync stores a throw from finishBatch in the future, and awaitTail surfaces it as an
        // ExecutionException.
        pendingTail = CompletableFuture.runAsync(() -> finishBatch(tail, true), tailExecutor);
    }

    /** Waits for the previous tile's tail; a failed tail is rethrown once. */
    private void awaitTail() {
        try {
            pendingTail.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while finishing the previous batch", e);
        } catch (ExecutionException e) {
            // pendingTail is reset so the next awaitTail, such as the one in start's finally
            // block, does not rethrow the same failure. tailFailed keeps generateWithFallback from
            // retrying a head that failed on this error.
            pendingTail = CompletableFuture.completedFuture(null);
            tailFailed = true;
            throw new IllegalStateException("Finishing a batch failed", e.getCause());
        }
    }

    /**
     * Generates a tile's head — structures, terrain, caves, decoration — and
     * returns it for the tail. With {@link #overlapBatches} on it overlaps the
     * previous tile's light and save steps until the caves are done.
     */
    private BatchTail generateBatch(
            final int batchIndex,
            final int totalBatches,
            final ChunkBatchPlan.Tile batch,
            final LongSet doneBeforeRun
    ) {
        final long batchStartMs = System.currentTimeMillis();
        takenThisBatch = new HashMap<>();
        seamsCommitted = false;
        this.currentTileChunks = batch.totalChunks();
        this.currentPhase = 0;
        stageTimes.setLength(0);
        this.currentStageName = "Preparing batch";
        reportProgress();
        updateBossBar();

        log(String.format("[%d/%d] (%.1f%%) Starting Tile at Block [%d, %d] (Core Chunks: %dx%d = %d%s)...",
                batchIndex, totalBatches, getProgressPercent(),
                batch.minBlockX(), batch.minBlockZ(),
                batch.chunksX(), batch.chunksZ(), batch.totalChunks(),
                doneBeforeRun.isEmpty() ? "" : ", " + doneBeforeRun.size() + " that already exist are kept"));

        final long[] corePositions = corePositions(batch);

        // In safe mode, fused terrain and parallel steps are off for every later tile, and
        // parallel features are off too (set just below).
        final InMemoryChunkGrid grid = new InMemoryChunkGrid(level, batch.minBlockX(), batch.minBlockZ(),
                batch.chunksX(), batch.chunksZ(), fusedTerrain && !safeMode, parallelSteps && !safeMode);
        grid.setParallelFeatures(parallelFeatures && !safeMode);
        grid.setWorkerThreads(parallelThreads);
        InMemoryChunkGrid.setCurrentGrid(grid);
        boolean gridHandedToTail = false;
        try {
            Runnable stage = startStage(batchIndex, totalBatches, "Stage 1/6: Structure Starts & References",
                    grid.getStructureStageChunks());
            grid.executeLayer(ChunkLayer.STRUCTURES, workerPool, stage);
            endStage();

            stage = startStage(batchIndex, totalBatches, "Stage 2/6: Biomes, Noise & Surface",
                    grid.getPaddedChunksCount());
            grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, workerPool, stage);
            endStage();
            terrainDiagnostics = grid.getTerrainDiagnostics();

            stage = startStage(batchIndex, totalBatches, "Stage 3/6: Caves & Aquifers",
                    grid.getPaddedChunksCount());
            grid.executeLayer(ChunkLayer.CARVERS, workerPool, stage);
            endStage();

            // the previous tile must be finished before neighbors are read
            // and features run against its chunks
            awaitTail();

            LongSet heldByServer = LongSets.EMPTY_SET;
            final LongSet keptCore = new LongOpenHashSet();
            final LongSet freshHalo = new LongOpenHashSet();
            if (SeamWrites.enabled) {
                heldByServer = prepareNeighbors(grid, doneBeforeRun, keptCore, freshHalo);
            } else {
                // only apply carried writes to the core chunks generated here
                for (final long pos : corePositions) {
                    // Without seam writes only the core is touched. Writes are taken for every
                    // core chunk but applied only to chunks generated here, so a kept chunk's
                    // writes are dropped.
                    final List<SeamWrites.Write> own = seams.take(pos);
                    if (!own.isEmpty() && !doneBeforeRun.contains(pos)) {
                        takenThisBatch.put(pos, own);
                        SeamWrites.applyToGenerating(grid.getChunk(
                                ChunkPos.getX(pos), ChunkPos.getZ(pos)), own);
                    }
                }
            }
            // kept core chunks run no features
            grid.setFeatureSkip(keptCore);

            // snapshot the halo, so edges that leave this tile can be collected afterwards
            grid.snapshotHalo(keptCore);

            final IntConsumer failureHook = testFailureBeforeFeatures;
            if (failureHook != null && !safeMode) {
                // test hook: fails the batch on the worker pool right before features
                CompletableFuture.runAsync(() -> failureHook.accept(batchIndex), workerPool).join();
            }

            stage = startStage(batchIndex, totalBatches, "Stage 4/6: Features Decoration",
                    grid.getCoreTotalChunks());
            grid.executePhased(ChunkLayer.FEATURES, workerPool, stage);
            endStage();
            featureDiagnostics = grid.getFeatureDiagnostics();

            // from here on the taken edge writes live in the world, not in the
            // store: a later failure must not hand them back for a second run
            seamsCommitted = true;

            for (final long pos : corePositions) {
                // true for the core chunks this tile generated, false for the kept ones.
                seams.markHandled(pos, !doneBeforeRun.contains(pos));
            }
            Map<Long, List<SeamWrites.Write>> intoSaved = Map.of();
            if (SeamWrites.enabled) {
                // route the feature edges that left this tile: into later
                // tiles or into stored chunks
                intoSaved = seams.route(grid.collectHaloWrites(workerPool), batchPlan, heldByServer::contains);
            }

            List<WorldChunkIO.EncodedChunk> partGenerated = List.of();
            if (SeamWrites.enabled) {
                for (final long pos : corePositions) {
                    if (!doneBeforeRun.contains(pos) && seams.hasUnhandledNeighbor(pos, batchPlan)) {
                        // keep the finished column for neighbors not generated yet
                        seams.keepFinal(pos, grid.getChunk(
                                ChunkPos.getX(pos), ChunkPos.getZ(pos)));
                    }
                }
                // halo chunks with pending writes that cannot be merged are
                // saved part-generated
                final LongArrayList border = new LongArrayList();
                for (final LongIterator it = freshHalo.iterator(); it.hasNext(); ) {
                    final long pos = it.nextLong();
                    // A fresh halo chunk is saved part-generated only when all of these hold:
                    // joining is on, it has pending writes, they cannot be merged, and it was not
                    // stored fully generated at start.
                    if (!SeamWrites.joinStoredChunks || !seams.hasPending(pos)
                            || seams.isMergeable(pos)
                            || WorldChunkIO.isStored(storedAtStart.full(), pos)) {
                        continue;
                    }
                    border.add(pos);
                    // Marked read so no later tile reads and diffs the part-generated copy saved
                    // here.
                    seams.markStoredRead(pos);
                }
                partGenerated = grid.encodePartGenerated(border, workerPool);
                seams.countBorderSaved(border.size());
                seams.pruneFinals(batchPlan);
            }

            // currentPhase is 4 here: the head's four stages took phases 0 to 3. The tail's
            // lighting, spawning and encoding then take phases 4, 5 and 6 of the seven.
            final BatchTail tail = new BatchTail(batchIndex, totalBatches, batch, grid,
                    doneBeforeRun, batchStartMs, partGenerated, intoSaved, stageTimes.toString(),
                    terrainDiagnostics, featureDiagnostics, currentPhase);
            // the tail owns the grid from here; only a throw above disposes it here
            gridHandedToTail = true;
            return tail;
        } finally {
            if (!gridHandedToTail) {
                // The grid is disposed here only when a step above threw. On success the tail
                // disposes it after saving.
                grid.dispose();
            }
        }
    }

    /**
     * Finishes a generated tile: light, spawn, encoding, saving. With
     * {@code overlapped} it runs on the tail thread while the head generates
     * the next tile, and its stages do not replace the head's stage headline.
     */
    private void finishBatch(final BatchTail tail, final boolean overlapped) {
        final int batchIndex = tail.index;
        final int totalBatches = tail.total;
        final ChunkBatchPlan.Tile batch = tail.tile;
        final InMemoryChunkGrid grid = tail.grid;
        final LongSet doneCorePositions = tail.done;
        final List<WorldChunkIO.EncodedChunk> partGeneratedEncoded = tail.partGenerated;
        final Map<Long, List<SeamWrites.Write>> intoSaved = tail.intoSaved;
        // The tail gets its own builder, seeded with the head times, because generateBatch on the
        // head thread clears and refills stageTimes for the next tile meanwhile.
        final StringBuilder times = overlapped ? new StringBuilder(tail.headTimes) : stageTimes;

        CompletableFuture<Void> lightReleased;
        try {
            // re-ask which chunks the server holds, right before lighting
            final LongSet heldAtLight = await(
                    WorldChunkIO.findHeldByServer(level, LongArrayList.wrap(grid.getTerrainPositions())),
                    "the server's loaded chunk list");

            // held core chunks are replaced by the generated ones, unless
            // skip_existing_chunks keeps the fully generated ones
            final LongSet replaced = new LongOpenHashSet();
            // This starts as the set the head passed in. It is replaced by a copy below only when
            // held fully generated chunks must also be kept.
            LongSet heldToKeep = doneCorePositions;
            if (!heldAtLight.isEmpty()) {
                final LongArrayList heldCore = new LongArrayList();
                for (final LongIterator it = heldAtLight.iterator(); it.hasNext(); ) {
                    final long pos = it.nextLong();
                    // Only core chunks not already kept can be replaced. Held halo chunks are
                    // never added to replaced.
                    if (grid.isCore(pos) && !doneCorePositions.contains(pos)) {
                        heldCore.add(pos);
                    }
                }
                // Held fully generated core chunks are kept only with skip_existing_chunks.
                // Otherwise every held core chunk not in done goes into replaced.
                final LongSet heldFull = skipExistingChunks && !heldCore.isEmpty()
                        ? await(WorldChunkIO.findHeldFullByServer(level, heldCore),
                                "the server's loaded chunk list")
                        : LongSets.EMPTY_SET;
                for (final long pos : heldCore) {
                    if (!heldFull.contains(pos)) {
                        replaced.add(pos);
                    }
                }
                // A copy is made so the set the head passed in (tail.done) is never changed.
                // heldToKeep then covers both the recorded core chunks and the held fully
                // generated ones.
                if (!heldFull.isEmpty()) {
                    heldToKeep = new LongOpenHashSet(doneCorePositions);
                    heldToKeep.addAll(heldFull);
                }
            }

            grid.setLightOwnership(heldAtLight, replaced);

            Runnable stage = startTailStage(tail, overlapped, "Stage 5/6: Lighting", grid.getCoreTotalChunks());
            grid.executePhased(ChunkLayer.LIGHTING, tailPool, stage);
            endTailStage(tail, overlapped, times);

            stage = startTailStage(tail, overlapped, "Stage 6/6: Mob Spawning",
                    batch.totalChunks() - heldToKeep.size());
            grid.executeSpawn(tailPool, heldToKeep, stage);
            endTailStage(tail, overlapped, times);

            stage = startTailStage(tail, overlapped, "Saving: encoding chunks",
                    batch.totalChunks() - heldToKeep.size());
            final List<WorldChunkIO.EncodedChunk> encodedChunks = grid.encodeForSaving(tailPool, heldToKeep, stage);
            endTailStage(tail, overlapped, times);

            LoadedChunkRegeneration.applyLit(level, grid, replaced);

            LOGGER.debug(grid.getEncodeDiagnostics()
                    + String.format(" | Spawned mobs: %d", grid.getSpawnedEntities()));

            keptExistingChunks.addAndGet(heldToKeep.size());
            // trackStage is off on the tail thread. That way, waiting for the previous write does
            // not overwrite currentStageName, which belongs to the head's running stage.
            submitWrites(batchIndex, totalBatches, encodedChunks, !overlapped);

            // the part-generated border chunks, queued behind the core writes
            if (!partGeneratedEncoded.isEmpty()) {
                final WorldChunkIO.PendingWrite borderWrite = chunkIO.write(partGeneratedEncoded, false);
                // thenCombine makes pendingWrite complete only once both the core write and the
                // border write are done, and fail if either fails. The core write's result is kept
                // as the chain's value.
                pendingWrite = pendingWrite.thenCombine(borderWrite.done(), (written, nothing) -> written);
            }
            if (!intoSaved.isEmpty()) {
                // a failed merge loses those edges but must not fail the write chain
                final CompletableFuture<Integer> writeMerged = chunkIO.mergeIntoSaved(intoSaved)
                        .exceptionally(mergeFailure -> {
                            LOGGER.warn("[PreGen] Could not merge feature edges into earlier batches", mergeFailure);
                            return 0;
                        });
                // This is joined the same way as the border write: pendingWrite now also waits for
                // the merge. The exceptionally above turns a failed merge into 0, so only the core
                // and border writes can fail the chain.
                pendingWrite = pendingWrite.thenCombine(writeMerged, (written, merged) -> {
                    LOGGER.debug("  [{}/{}] Merged feature edges into {} chunks of earlier batches",
                            batchIndex, totalBatches, merged);
                    return written;
                });
            }

            // These fields are updated under progressLock together with tail.finished. startStage
            // therefore never sees the tile both inside completedChunksCount and as an unfinished
            // overlapped tail, which would count it twice.
            synchronized (progressLock) {
                completedChunksCount += batch.totalChunks();
                completedBatchesCount++;
                tail.finished = true;
            }
            reportProgress();
        } finally {
            // the grid is released even when a step throws
            lightReleased = grid.dispose();
        }

        // This is reached only when every step above succeeded. If a step throws, the finally
        // block disposes the grid and the exception propagates past this wait and the logging
        // below.
        awaitLightRelease(lightReleased, batchIndex, totalBatches);
        // Skipped on cancel, so a cancelled run does not collect per tile. start's final cleanup
        // still collects once.
        if (releaseMemoryEachBatch && !isCancelled) {
            releaseMemory(false, batchIndex);
        }

        final long batchElapsedMs = System.currentTimeMillis() - tail.startedAt;
        final long usedMemoryMb = (Runtime.getRuntime().totalMemory()
                - Runtime.getRuntime().freeMemory()) / (1024 * 1024);
        log(String.format("[%d/%d] Completed Tile in %.1fs | Total: %.1f%% (%d/%d chunks) | ETA: %s | RAM: %dMB",
                batchIndex, totalBatches, batchElapsedMs / 1000.0,
                getProgressPercent(), completedChunksCount, getTotalWorldChunks(),
                getEstimatedRemainingTime(), usedMemoryMb));
        LOGGER.info("  [{}/{}] Step times: {} | {} | {}",
                batchIndex, totalBatches, times, tail.terrainDiagnostics, tail.featureDiagnostics);

        updateBossBar();
    }

    /**
     * Starts a tail phase. Without overlap it is an ordinary stage; with
     * overlap it counts on the tail's own stage, so the head keeps the
     * stage headline.
     */
    private Runnable startTailStage(final BatchTail tail, final boolean overlapped,
                                    final String name, final int total) {
        if (!overlapped) {
            return startStage(tail.index, tail.total, name, total);
        }
        final StageProgress stage = new StageProgress(name, total);
        final StageProgress previous = tail.stage;
        stage.tileChunks = tail.tile.totalChunks();
        // Tail phases continue from firstPhase: with four head stages, lighting, spawning and
        // encoding get phases 4, 5 and 6.
        stage.phase = previous == null ? tail.firstPhase : previous.phase + 1;
        tail.stage = stage;
        // The callback counts on the tail's own stage only. activeStage and the headline stay with
        // the head.
        return stage.done::incrementAndGet;
    }

    private void endTailStage(final BatchTail tail, final boolean overlapped,
                              final StringBuilder sink) {
        if (!overlapped) {
            endStage();
            return;
        }
        final StageProgress stage = tail.stage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(sink, stage);
        // done is set to total so the finished stage reads 100% even if some per-chunk callbacks
        // never fired.
        stage.done.set(stage.total);
    }

    private static long[] corePositions(final ChunkBatchPlan.Tile batch) {
        // floorDiv rounds negative block coordinates down, so block -1 lies in chunk -1, not in
        // chunk 0 as integer division would give.
        final int minChunkX = Math.floorDiv(batch.minBlockX(), 16);
        final int minChunkZ = Math.floorDiv(batch.minBlockZ(), 16);
        final long[] positions = new long[batch.chunksX() * batch.chunksZ()];
        int index = 0;
        // Positions are filled X outer, Z inner, into an array of exactly chunksX * chunksZ
        // entries.
        for (int cx = minChunkX; cx < minChunkX + batch.chunksX(); cx++) {
            for (int cz = minChunkZ; cz < minChunkZ + batch.chunksZ(); cz++) {
                positions[index++] = ChunkPos.asLong(cx, cz);
            }
        }
        return positions;
    }

    /**
     * Queues a tile's encoded chunks for writing, after the previous write
     * has finished. On completion the written chunks are marked done in the
     * save file.
     */
    private void submitWrites(final int batchIndex, final int totalBatches,
                              final List<WorldChunkIO.EncodedChunk> encoded,
                              final boolean trackStage) {
        // one write at a time
        awaitPendingWrites(trackStage);

        final long queuedAtNanos = System.nanoTime();
        // collected before the write starts
        final List<ChunkPos> writtenPositions = encoded.stream()
                .map(WorldChunkIO.EncodedChunk::pos).toList();
        final WorldChunkIO.PendingWrite write = chunkIO.write(encoded,
                !skipExistingChunks);
        pendingWriteResult = write.progress();
        // whenComplete passes a failure on, so pendingWrite still fails and the next
        // awaitPendingWrites rethrows it. On failure the positions are not marked done, so a
        // resume generates them again.
        pendingWrite = write.done().whenComplete((result, failure) -> {
            if (failure != null) {
                LOGGER.error("[PreGen] Saving tile {} failed", batchIndex, failure);
                return;
            }
            writtenChunks.addAndGet(result.written);
            keptExistingChunks.addAndGet(result.skippedExisting);
            final PreGenSaveFile file = saveFile;
            if (file != null) {
                // Chunks are marked done only after their write succeeded.
                file.markDone(writtenPositions);
                writeSaveFile();
            }
            log(String.format("  [%d/%d] Saved %d chunks to %d region files in %.1fs (disk %.1fs)%s",
                    batchIndex, totalBatches, result.written, result.regions,
                    (System.nanoTime() - queuedAtNanos) / 1.0e9,
                    result.ioNanos / 1.0e9,
                    result.skippedExisting > 0
                            ? ", kept " + result.skippedExisting + " the server saved meanwhile" : ""));
        });
    }

    /**
     * Waits for the last submitted region write.
     */
    private void awaitPendingWrites() {
        awaitPendingWrites(true);
    }

    private void awaitPendingWrites(final boolean trackStage) {
        final CompletableFuture<WorldChunkIO.WriteResult> write = pendingWrite;
        // A write that is already finished is joined only to surface a failure (as a
        // CompletionException). The stage name is left untouched.
        if (write == null || write.isDone()) {
            if (write != null) {
                write.join(); // rethrow a failure that already happened
            }
            return;
        }
        final String savedStage = currentStageName;
        final long startedAt = System.nanoTime();
        try {
            while (true) {
                final WorldChunkIO.WriteResult progress = pendingWriteResult;
                if (trackStage) {
                    currentStageName = progress == null ? "Saving to disk"
                            : String.format("Saving to disk (%d/%d chunks)",
                                    progress.processed(), progress.total);
                }
                try {
                    // a bounded wait keeps a server stop observable
                    write.get(10, TimeUnit.SECONDS);
                    break;
                } catch (TimeoutException stillWriting) {
                    if (level != null && !level.getServer().isRunning()) {
                        log("[PreGen] Server is stopping; unsaved generated chunks will be "
                                + "generated normally later.");
                        // Returns without waiting further. The finally block still restores the
                        // stage name.
                        return;
                    }
                    if (progress != null) {
                        LOGGER.debug(String.format(
                                "  Saving to disk: %d/%d chunks, %d/%d region files (%.0fs)",
                                progress.processed(), progress.total,
                                progress.regionsDone, progress.regions,
                                (System.nanoTime() - startedAt) / 1.0e9));
                    }
                    reportProgress();
                    updateBossBar();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // Interruption ends the wait with the interrupt flag set again. The write
                    // itself keeps running.
                    break;
                } catch (ExecutionException failure) {
                    throw new IllegalStateException("Saving chunks failed", failure.getCause());
                }
            }
        } finally {
            if (trackStage) {
                currentStageName = savedStage;
            }
        }
    }

    /**
     * Waits up to two minutes for the light engine to release the tile's
     * light. Timeout or failure only logs a warning; skipped when cancelled
     * or the server is stopping.
     */
    private void awaitLightRelease(final CompletableFuture<Void> release,
                                   final int batchIndex,
                                   final int totalBatches) {
        // Not waited for after a cancel or while the server stops.
        if (isCancelled || !level.getServer().isRunning()) {
            return;
        }
        try {
            release.get(2, TimeUnit.MINUTES);
        } catch (final TimeoutException timeout) {
            LOGGER.warn("[PreGen] [{}/{}] The light engine did not release the batch's light within 2 minutes",
                    batchIndex, totalBatches);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException failure) {
            LOGGER.warn("[PreGen] [{}/{}] Releasing the batch's light failed",
                    batchIndex, totalBatches, failure.getCause());
        }
    }

    /**
     * Waits up to two minutes for a result, so a stuck server thread becomes
     * a clear failure instead of freezing the pregen.
     */
    private static <T> T await(final CompletableFuture<T> future, final String what) {
        try {
            // After two minutes an IllegalStateException names what was awaited, and the calling
            // step fails.
            return future.get(2, TimeUnit.MINUTES);
        } catch (final TimeoutException timeout) {
            throw new IllegalStateException("Timed out waiting for " + what
                    + " (is the server thread busy?)", timeout);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + what, interrupted);
        } catch (final ExecutionException failure) {
            throw new IllegalStateException(what + " failed", failure.getCause());
        }
    }

    /**
     * Begins a named stage: resets per-stage progress and updates the headline.
     *
     * @return the per-chunk-done callback handed to the step.
     */
    private Runnable startStage(final int batchIndex, final int totalBatches, final String stageName,
                                final int stageChunkTotal) {
        final StageProgress stage = new StageProgress(stageName, stageChunkTotal);
        // read the counters and the running tail together, so a tail
        // finishing meanwhile is not counted twice
        synchronized (progressLock) {
            final BatchTail tail = runningTail;
            stage.overlappedTail = tail != null && !tail.finished ? tail : null;
            stage.baseChunks = completedChunksCount
                    + (stage.overlappedTail != null ? stage.overlappedTail.tile.totalChunks() : 0);
        }
        stage.tileChunks = currentTileChunks;
        // Post-increment: a tile's first stage gets phase 0 and its fourth gets phase 3, leaving
        // currentPhase at 4 for the tail.
        stage.phase = currentPhase++;
        activeStage = stage;
        currentStageName = stageName;
        reportProgress();
        updateBossBar();
        // The callback captures this stage, so onChunkDoneInStage can recognize calls that arrive
        // after a newer stage started.
        return () -> onChunkDoneInStage(stage);
    }

    /** Counts one more completed chunk in the given stage; cheap, called once per chunk. */
    private void onChunkDoneInStage(final StageProgress stage) {
        // a late chunk of a stage that is no longer active is ignored
        if (activeStage != stage) {
            return;
        }
        stage.done.incrementAndGet();
        // throttled, so long stages still report progress
        if (stage.total > 0 && activeStage == stage) {
            reportProgress();
        }
    }

    /** Marks the current stage finished (without overwriting the headline) and settles the bar. */
    private void endStage() {
        final StageProgress stage = activeStage;
        stage.endedAt = System.currentTimeMillis();
        appendStageTime(stageTimes, stage);
        stage.done.set(stage.total);
        reportProgress();
        updateBossBar();
    }

    /** Appends one finished stage's duration to the tile's timing summary. */
    private static void appendStageTime(final StringBuilder sink, final StageProgress stage) {
        // The first entry gets no leading separator.
        sink.append(sink.length() == 0 ? "" : " | ")
                .append(shortStageName(stage.name)).append(' ')
                .append(String.format("%.1fs", (stage.endedAt - stage.startedAt) / 1000.0));
    }

    /** "Stage 2/6: Biomes, Noise & Surface" -> "Biomes, Noise & Surface". */
    private static String shortStageName(final String stageName) {
        final int split = stageName.indexOf(": ");
        return split >= 0 ? stageName.substring(split + 2) : stageName;
    }

    /** Pushes the current progress to the ops' boss bar. */
    private void updateBossBar() {
        if (level == null) {
            return;
        }

        // at most one pending update on the server thread
        if (!bossBarPending.compareAndSet(false, true)) {
            return;
        }

        final MinecraftServer server = level.getServer();
        server.execute(() -> {
            try {
                final String stopNote = stoppedMessage;
                if (!isRunning && !generationCompleted && stopNote == null) {
                    return; // the run ended without a message to show
                }
                // The bar is created lazily, on the server thread like every other access to it.
                if (bossBar == null) {
                    bossBar = new ServerBossEvent(Component.literal("Ultra Fast Pregen"),
                            BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
                }

                final double percent = getProgressPercent();
                final String title;
                if (generationCompleted) {
                    title = String.format("%s: done in %s", "Ultra Fast Pregen", formatDuration(getElapsedMillis()));
                } else if (stopNote != null) {
                    // a failed or cancelled run shows why and where it stopped
                    title = stopNote;
                    bossBar.setColor(failed ? BossEvent.BossBarColor.RED : BossEvent.BossBarColor.YELLOW);
                } else {
                    title = String.format("%s %.1f%% | %.1f chunks/s | ETA %s",
                            "Ultra Fast Pregen", percent, getChunksPerSecond(), getEstimatedRemainingTime());
                }

                bossBar.setName(Component.literal(title));
                // Clamped to 0..1, the range a boss bar takes.
                bossBar.setProgress((float) Math.max(0, Math.min(1, percent / 100.0)));

                // Show the world progress only to server ops (permission >= 2).
                for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Every update re-checks all online players, so ops who join get the bar and
                    // players who lose the permission are removed.
                    if (player.hasPermissions(2)) {
                        bossBar.addPlayer(player);
                    } else {
                        bossBar.removePlayer(player);
                    }
                }
            } finally {
                // Cleared in finally, so an update that throws does not block every later one.
                bossBarPending.set(false);
            }
        });
    }

    /**
     * Hides the boss bar after 5 seconds when completed, 15 seconds otherwise.
     */
    private void hideBossBar() {
        if (level == null) {
            return;
        }

        final MinecraftServer server = level.getServer();
        // The delay runs off the server thread; the removal itself is handed to the server thread.
        CompletableFuture.delayedExecutor(
                generationCompleted ? 5 : 15, TimeUnit.SECONDS)
                .execute(() -> server.execute(() -> {
                    if (bossBar != null) {
                        bossBar.removeAllPlayers();
                    }
                }));
    }

    private void log(final String message) {
        LOGGER.info(message);
        this.progressCallback.accept(message);
    }
}
