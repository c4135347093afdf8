/*
 * Turns the key=value settings file into an immutable set of generator settings, and sizes tiles
 * against the heap. load makes sure the file exists, either by moving an older file name or by
 * writing a header. It then reads the file with java.util.Properties and appends the documented
 * section of any key the file lacks. Each key is then parsed, falling back to its default with a
 * warning when the value is bad. set calls load first so the file holds every section, then
 * rewrites one key line by line. The static heap helpers estimate a tile's memory from its side
 * length and shrink the side until the tile fits.
 */
package com.example.pregen;

import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The generator settings, from {@code ultrafastpregen.conf} in the
 * config directory (one {@code key=value} per line). The file is
 * re-read on every {@code /pregen start}; keys it is missing are
 * appended with their defaults, and an all-default file is generated
 * on first use.
 */
final class PreGenConfig {

    static final String FILE_NAME = "ultrafastpregen.conf";
    /** Earlier file names, migrated to {@link #FILE_NAME}. */
    static final List<String> LEGACY_FILE_NAMES =
            List.of("inmemory-pregen.conf", "inmemory-pregen.properties");
    static final int DEFAULT_BATCH_SIZE = 1000;
    static final int MIN_BATCH_SIZE = 512;
    /** Floor for {@link #fitBatchToHeap}. */
    static final int MIN_FITTED_BATCH_SIZE = 256;
    /** Estimated heap per chunk of a tile's grid, in bytes. */
    static final long BYTES_PER_GRID_CHUNK = 307_200L;
    /**
     * Heap needed by one tile, in bytes: the tile's chunk grid plus a
     * border on each side, at {@link #BYTES_PER_GRID_CHUNK} per chunk.
     */
    static long heapForBatch(int batchSizeBlocks) {
        // Ceiling division turns blocks into chunks, and 18 adds a 9-chunk border on each side;
        // the long literal keeps the later multiplication out of int range. For 1000: (1000+15)/16
        // = 63, plus 18 gives 81, and 81*81 = 6561 chunks * 307200 gives about 2.0 GB.
        long side = (batchSizeBlocks + 15) / 16 + 18L;
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /**
     * True if two tiles of this size fit within the given free-heap
     * budget.
     */
    static boolean overlapFits(int batchSizeBlocks, long freeHeapBytes) {
        // Two tiles must fit at once, so batch 1000 (about 2.0 GB each) needs roughly 4.0 GB free.
        return 2 * heapForBatch(batchSizeBlocks) <= freeHeapBytes;
    }

    /**
     * Shrinks the tile side by a quarter at a time until one tile fits
     * in the given free-heap budget (never below
     * {@link #MIN_FITTED_BATCH_SIZE}).
     */
    static int fitBatchToHeap(int configured, long freeHeapBytes) {
        int batch = configured;
        // Ends at the floor even if 256 still does not fit, and returns sizes at or below 256
        // unchanged. Example with 1 GiB free: 1000 needs about 2.0 GB; 750 gives side 65 and about
        // 1.30 GB; 562 gives side 54 and 895,795,200 bytes, which fits, so the result is 562.
        while (batch > MIN_FITTED_BATCH_SIZE && heapForBatch(batch) > freeHeapBytes) {
            batch = Math.max(MIN_FITTED_BATCH_SIZE, batch * 3 / 4);
        }
        return batch;
    }

    /**
     * The currently free heap in bytes. Uses the heap pools' occupancy
     * as of their most recent GC when the collector reports it, so the
     * budget measures live data rather than allocation garbage;
     * otherwise falls back to total minus free memory.
     */
    static long freeHeapBytes() {
        long occupied = 0;
        boolean fromPools = false;
        for (var pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP) continue;
            // getCollectionUsage returns null for pools whose JVM does not track post-collection
            // usage; such pools add nothing to the sum.
            MemoryUsage usage = pool.getCollectionUsage();
            if (usage != null) {
                occupied += usage.getUsed();
                fromPools = true;
            }
        }
        Runtime runtime = Runtime.getRuntime();
        // If no heap pool reported post-collection usage, the current committed-minus-free figure
        // is used instead, which includes garbage not yet collected.
        if (!fromPools) occupied = runtime.totalMemory() - runtime.freeMemory();
        // Clamped so the budget is never negative when occupancy exceeds the maximum heap.
        return Math.max(0, runtime.maxMemory() - occupied);
    }
    static final int MAX_THREADS = 128;
    /** Largest accepted batch size. */
    static final int MAX_BATCH_SIZE = 10_000;

    /**
     * Written only when the file is created from scratch; the sections are appended after it in
     * the same call.
     */
    private static final String HEADER =
            "# Ultra Fast Pregen settings (key=value). Re-read on every /pregen start.\n";

    /** Every key with its documentation, appended when the file lacks the key. */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    static {
        // Each text block opens with an empty line to separate it from what precedes it in the
        // file, and ends with a newline. The insertion order of this LinkedHashMap is the order in
        // which missing sections are appended.
        SECTIONS.put("batch_size", """

                # batch_size: edge of one tile in blocks; one tile at a time is generated in RAM.
                #   Memory grows with the square of this value. Measured peak of live heap:
                #   750 about 1.0 GB, 1000 about 1.4 GB, 1500 about 2.4 GB (the heap also needs room
                #   for garbage: give the server at least twice that). Larger is only slightly faster.
                #   Allowed: %d..%d. Default: %d.
                batch_size=%d
                """.formatted(MIN_BATCH_SIZE, MAX_BATCH_SIZE, DEFAULT_BATCH_SIZE, DEFAULT_BATCH_SIZE));
        SECTIONS.put("threads", """

                # threads: generation worker threads. "max" uses every CPU core the JVM can see
                #   (on hosting panels, the plan's CPU limit). Or a number 1..%d. Default: max.
                threads=max
                """.formatted(MAX_THREADS));
        SECTIONS.put("parallel_steps", """

                # parallel_steps: run structure starts/references, caves (carvers) and features on all
                #   threads. Minecraft itself runs these steps one chunk at a time; set false if a
                #   world-generation mod crashes in Stage 1, 3 or 4 (slower but always safe). Default: true.
                parallel_steps=true
                """);
        SECTIONS.put("parallel_features", """

                # parallel_features: whether features (trees, ores, structure pieces) run on all threads.
                #   auto   - yes, except when another mod keeps state in feature placement (BCLib and
                #            the mods built on it): then one chunk at a time, so their features land
                #            where Minecraft puts them generating chunk by chunk (default)
                #   always - on all threads anyway: much faster in such packs; those mods' features
                #            land in other places, as random and valid as the usual ones
                parallel_features=auto
                """);
        SECTIONS.put("release_memory_each_batch", """

                # release_memory_each_batch: run a garbage collection after every batch so the finished
                #   tile's memory is returned. The server pauses briefly during it (longer with a bigger
                #   heap); set false if online players notice the stutter. Default: true.
                release_memory_each_batch=true
                """);
        SECTIONS.put("skip_existing_chunks", """

                # skip_existing_chunks: keep every chunk that already exists, on disk or loaded by the
                #   server (player builds, chunks from other generators, older runs), and generate only
                #   missing ones. A batch whose chunks all exist is skipped without generating it.
                #   false regenerates and overwrites every chunk in the area. Default: true.
                skip_existing_chunks=true
                """);
        SECTIONS.put("terrain_pipeline", """

                # terrain_pipeline: how Stage 2 (biomes, noise, surface) runs.
                #   auto    - fast fused path for the vanilla noise generator; Minecraft's own
                #             per-status path when another mod changes the generator (default)
                #   fused   - always the fast path (only if you know your mods are compatible)
                #   vanilla - always Minecraft's own path (slower, most compatible)
                terrain_pipeline=auto
                """);
    }

    /**
     * Parsed with valueOf on the upper-cased setting, so the constant names must match the
     * accepted values auto, fused and vanilla.
     */
    enum TerrainPipeline { AUTO, FUSED, VANILLA }

    final int batchSizeBlocks;
    final int threads;
    /** True when {@code threads} resolved from {@code max} rather than a number. */
    final boolean threadsFromCpuCount;
    final boolean parallelSteps;
    /**
     * True only for the value always; auto and any unrecognised value give false.
     */
    final boolean alwaysParallelFeatures;
    final boolean releaseMemoryEachBatch;
    final boolean skipExistingChunks;
    final TerrainPipeline terrainPipeline;

    private PreGenConfig(
            int batchSizeBlocks,
            int threads,
            boolean threadsFromCpuCount,
            boolean parallelSteps,
            boolean alwaysParallelFeatures,
            boolean releaseMemoryEachBatch,
            boolean skipExistingChunks,
            TerrainPipeline terrainPipeline) {
        this.batchSizeBlocks = batchSizeBlocks;
        this.threads = threads;
        this.threadsFromCpuCount = threadsFromCpuCount;
        this.parallelSteps = parallelSteps;
        this.alwaysParallelFeatures = alwaysParallelFeatures;
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
        this.skipExistingChunks = skipExistingChunks;
        this.terrainPipeline = terrainPipeline;
    }

    /** Reads the config from the mod's config directory. */
    static PreGenConfig load() {
        // Uses the JVM's processor count and sends warnings to the mod's log.
        return load(PreGenMod.configDirectory,
                Runtime.getRuntime().availableProcessors(),
                message -> PreGenMod.LOGGER.warn("[PreGen] {}", message));
    }

    /**
     * Never throws for file problems: an IOException is reported through warn, and the keys read
     * so far, possibly none, are parsed with defaults filling the gaps.
     */
    static PreGenConfig load(Path directory, int availableProcessors, Consumer<String> warn) {
        Path path = directory.resolve(FILE_NAME);
        Properties props = new Properties();
        try {
            Files.createDirectories(directory);
            for (String legacy : LEGACY_FILE_NAMES) {
                Path old = directory.resolve(legacy);
                // Only the first legacy name found is moved; once the current file exists, later
                // legacy files are left in place.
                if (Files.notExists(path) && Files.exists(old)) {
                    Files.move(old, path);
                }
            }
            if (Files.notExists(path)) {
                // A fresh file holds only the header, so props stays empty and every section is
                // appended below, giving an all-default file.
                Files.writeString(path, HEADER, StandardCharsets.UTF_8);
            }
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
            // Append documented defaults for keys the file predates, so
            // every knob is discoverable without reading the docs.
            StringBuilder additions = new StringBuilder();
            for (var section : SECTIONS.entrySet()) {
                // Presence of the key is enough; a key with an invalid value keeps its line and
                // gets no second section.
                if (!props.containsKey(section.getKey())) {
                    additions.append(section.getValue());
                }
            }
            // The file is touched only when at least one section is missing, so a complete file is
            // never rewritten here.
            if (!additions.isEmpty()) {
                Files.writeString(path, additions, StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            warn.accept("Could not read or update " + path + "; using defaults (" + e + ")");
        }

        int batch = DEFAULT_BATCH_SIZE;
        // Trimmed because Properties keeps trailing spaces in values.
        String rawBatch = props.getProperty("batch_size", Integer.toString(DEFAULT_BATCH_SIZE)).trim();
        try {
            batch = Integer.parseInt(rawBatch);
            // Out-of-range values fall back to the default, not to the nearest bound: for example,
            // 300 gives 1000.
            if (batch < MIN_BATCH_SIZE || batch > MAX_BATCH_SIZE) {
                warn.accept("batch_size=" + batch + " in " + path
                        + " is outside " + MIN_BATCH_SIZE + ".." + MAX_BATCH_SIZE
                        + "; using " + DEFAULT_BATCH_SIZE);
                batch = DEFAULT_BATCH_SIZE;
            }
        } catch (NumberFormatException e) {
            warn.accept("batch_size='" + rawBatch + "' in " + path
                    + " is not a number; using " + DEFAULT_BATCH_SIZE);
        }

        // availableProcessors reflects the container's CPU quota on
        // modern JVMs, which is what pregen should respect.
        int cores = Math.max(1, Math.min(MAX_THREADS, availableProcessors));
        int threads = cores;
        boolean threadsFromCpuCount = true;
        String rawThreads = props.getProperty("threads", "max").trim();
        // max matches case-insensitively and keeps threads at the clamped core count.
        if (!rawThreads.equalsIgnoreCase("max")) {
            try {
                int parsed = Integer.parseInt(rawThreads);
                // Values such as 0 or 200 warn and fall back to the core count, leaving
                // threadsFromCpuCount true.
                if (parsed >= 1 && parsed <= MAX_THREADS) {
                    threads = parsed;
                    threadsFromCpuCount = false;
                } else {
                    warn.accept("threads=" + parsed + " in " + path
                            + " is outside 1.." + MAX_THREADS + "; using max (" + cores + ")");
                }
            } catch (NumberFormatException e) {
                warn.accept("threads='" + rawThreads + "' in " + path
                        + " is not max or a number; using max (" + cores + ")");
            }
        }

        boolean parallelSteps = readBoolean(props, "parallel_steps", true, path, warn);
        // Lower-cased with the root locale so that Always and ALWAYS also match.
        String rawFeatures = props.getProperty("parallel_features", "auto").trim().toLowerCase(Locale.ROOT);
        boolean alwaysParallelFeatures = rawFeatures.equals("always");
        if (!alwaysParallelFeatures && !rawFeatures.equals("auto")) {
            warn.accept("parallel_features='" + rawFeatures + "' in " + path
                    + " is not auto or always; using auto");
        }
        boolean releaseMemoryEachBatch = readBoolean(props, "release_memory_each_batch", true, path, warn);
        boolean skipExistingChunks = readBoolean(props, "skip_existing_chunks", true, path, warn);
        // The root locale keeps the upper-casing independent of the JVM's default locale, so fused
        // becomes FUSED and maps to its enum constant.
        String rawPipeline = props.getProperty("terrain_pipeline", "auto").trim().toUpperCase(Locale.ROOT);
        TerrainPipeline terrainPipeline;
        try {
            terrainPipeline = TerrainPipeline.valueOf(rawPipeline);
        } catch (IllegalArgumentException ignored) {
            warn.accept("Unknown terrain_pipeline '" + rawPipeline + "' in " + path
                    + "; using auto");
            terrainPipeline = TerrainPipeline.AUTO;
        }
        return new PreGenConfig(batch, threads, threadsFromCpuCount, parallelSteps,
                alwaysParallelFeatures, releaseMemoryEachBatch, skipExistingChunks,
                terrainPipeline);
    }

    /**
     * Writes one key of the config file, preserving all comments and
     * every other line; the key replaces or gets appended as
     * {@code key=value}.
     */
    static void set(Path directory, String key, String value) throws IOException {
        // Called only for its side effect of creating the file and appending missing sections; the
        // processor count and the silent warning sink do not matter because the result is
        // discarded.
        load(directory, 1, message -> {}); // creates the file and merges defaults
        Path path = directory.resolve(FILE_NAME);
        List<String> lines = new ArrayList<>(
                Files.readAllLines(path, StandardCharsets.UTF_8));
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Blank lines and lines starting with # or !, which Properties treats as comments, are
            // never matched.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue;
            int cut = line.length();
            // The key is the text before the earliest of =, :, space or tab, the characters that
            // end a key in the Properties format.
            for (char mark : new char[] {'=', ':', ' ', '\t'}) {
                int index = line.indexOf(mark);
                if (index >= 0 && index < cut) cut = index;
            }
            // Every line with this key is replaced, so duplicate entries all receive the new
            // value.
            if (line.substring(0, cut).equals(key)) {
                lines.set(i, key + "=" + value);
                replaced = true;
            }
        }
        if (!replaced) {
            // A key with no existing line is appended at the end of the file.
            lines.add(key + "=" + value);
        }
        // Rewrites the whole file, ending each line with the platform line separator.
        Files.write(path, lines, StandardCharsets.UTF_8);
    }

    private static boolean readBoolean(
            Properties props, String key, boolean defaultValue, Path path, Consumer<String> warn) {
        // Accepts only true or false, case-insensitively; anything else warns and returns the
        // default instead of reading as false.
        String raw = props.getProperty(key, Boolean.toString(defaultValue)).trim();
        if (raw.equalsIgnoreCase("true")) return true;
        if (raw.equalsIgnoreCase("false")) return false;
        warn.accept(key + "='" + raw + "' in " + path
                + " is not true or false; using " + defaultValue);
        return defaultValue;
    }
}
