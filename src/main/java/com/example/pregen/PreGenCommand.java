/*
 * Registers the operator-only /pregen command tree and turns each subcommand into an action on one
 * shared pre-generation task or on the settings for the next run. The world key, the center and
 * the active task live in static volatile fields, so every command sees the last value another
 * command wrote. Start and resume both end in the six-argument startPreGen, which checks for a
 * running task, a replaced chunk system and the world limit, then sizes the batch from the config
 * and free heap and launches the task on its own thread. Stop, status and reset only act on the
 * task that was stored there.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.ColumnPosArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Brigadier command definitions for Ultra Fast Pregen on {@code /pregen}.
 *
 * <p>Position arguments are two-dimensional block coordinates: {@code /pregen center 1000 500}
 * centers the next run on block column [1000, 500]. A generated area may not reach past
 * {@code ±29999984} blocks.
 */
public class PreGenCommand {
    /** Largest absolute block coordinate a pregen area may reach. */
    private static final long MAX_WORLD_COORDINATE = 29_999_984L;

    /**
     * The most recently started task; only the six-argument startPreGen assigns it, always with a
     * new non-null task, so after the first start it keeps pointing at that task even once it has
     * finished or been cancelled.
     */
    private static volatile DynamicBatchPreGen activeTask = null;
    // null = follow whichever world the start command is run in.
    private static volatile ResourceKey<Level> selectedWorld = null;
    /**
     * Center of the next plain start, set only by setCenter and 0 until then; resume ignores it
     * and uses the center recorded in the save file.
     */
    private static volatile int centerX = 0;
    private static volatile int centerZ = 0;

    /**
     * Each executes lambda returns Brigadier's result count: 1 when the command did its work, 0
     * when it sent a failure.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext,
            Commands.CommandSelection selection) {
        // Every node below requires permission level 2, and most branches also execute without
        // their argument so that typing only the keyword shows the current settings or config
        // instead of an error.
        dispatcher.register(Commands.literal("pregen")
            .requires(source -> source.hasPermission(2))
            .then(Commands.literal("start")
                .then(Commands.argument("world_k", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), false))
                    .then(Commands.literal("profile")
                        .executes(ctx -> startPreGen(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "world_k"), true)))))
            .then(Commands.literal("world")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.argument("dimension", DimensionArgument.dimension())
                    .executes(ctx -> setWorld(ctx.getSource(), DimensionArgument.getDimension(ctx, "dimension")))))
            .then(Commands.literal("center")
                .executes(ctx -> showSettings(ctx.getSource()))
                .then(Commands.argument("position", ColumnPosArgument.columnPos())
                    .executes(ctx -> setCenter(ctx.getSource(), ColumnPosArgument.getColumnPos(ctx, "position")))))
            .then(Commands.literal("resume")
                .executes(ctx -> resumePreGen(ctx.getSource())))
            .then(Commands.literal("reset")
                .executes(ctx -> resetSaveFile(ctx.getSource())))
            .then(Commands.literal("stop")
                .executes(ctx -> stopPreGen(ctx.getSource())))
            .then(Commands.literal("status")
                .executes(ctx -> statusPreGen(ctx.getSource())))
            .then(Commands.literal("set")
                .executes(ctx -> showConfig(ctx.getSource()))
                .then(Commands.literal("batch_size")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.argument("blocks", IntegerArgumentType.integer(PreGenConfig.MIN_BATCH_SIZE, PreGenConfig.MAX_BATCH_SIZE))
                        .executes(ctx -> setConfig(ctx.getSource(), "batch_size",
                            Integer.toString(IntegerArgumentType.getInteger(ctx, "blocks"))))))
                .then(Commands.literal("threads")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.literal("max")
                        .executes(ctx -> setConfig(ctx.getSource(), "threads", "max")))
                    .then(Commands.argument("count", IntegerArgumentType.integer(1, PreGenConfig.MAX_THREADS))
                        .executes(ctx -> setConfig(ctx.getSource(), "threads",
                            Integer.toString(IntegerArgumentType.getInteger(ctx, "count"))))))
                .then(Commands.literal("parallel_features")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.literal("auto")
                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "auto")))
                    .then(Commands.literal("always")
                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "always"))))
                .then(Commands.literal("skip_existing_chunks")
                    .executes(ctx -> showConfig(ctx.getSource()))
                    .then(Commands.argument("keep", BoolArgumentType.bool())
                        .executes(ctx -> setConfig(ctx.getSource(), "skip_existing_chunks",
                            Boolean.toString(BoolArgumentType.getBool(ctx, "keep")))))))
        );
    }

    /**
     * Persists one tuning key to {@code config/ultrafastpregen.conf}. A running task keeps the
     * settings it was started with; the message says so.
     */
    private static int setConfig(CommandSourceStack source, String key, String value) {
        // The value strings are already checked by the argument types above, or are the literals
        // max, auto or always, so only the file write can fail here.
        try {
            PreGenConfig.set(PreGenMod.configDirectory, key, value);
        } catch (IOException failure) {
            source.sendFailure(Component.literal("§c[PreGen] Could not write config/ultrafastpregen.conf: "
                + failure.getMessage()));
            return 0;
        }
        // The volatile field is read once so the running check and the message describe the same
        // task.
        DynamicBatchPreGen running = activeTask;
        String when = running != null && running.isRunning()
            ? "the running task keeps its settings; the next /pregen start uses it"
            : "used from the next /pregen start";
        source.sendSuccess(() -> Component.literal("§a[PreGen] " + key + "=" + value
            + " saved in config/ultrafastpregen.conf §7(" + when + ")"), true);
        return 1;
    }

    private static int showConfig(CommandSourceStack source) {
        // Reloaded from disk on every call, so the output matches the file after any earlier
        // setConfig.
        PreGenConfig config = PreGenConfig.load();
        // When threads come from the CPU count the line shows the word max together with the
        // resolved count, e.g. max (16).
        String threads = config.threadsFromCpuCount
            ? "max (" + config.threads + ")"
            : Integer.toString(config.threads);
        source.sendSuccess(() -> Component.literal(String.format(
            "§a[PreGen] batch_size=%d | threads=%s | parallel_features=%s | skip_existing_chunks=%b §7(change with /pregen set <key> <value>; config/%s)",
            config.batchSizeBlocks,
            threads,
            config.alwaysParallelFeatures ? "always" : "auto",
            config.skipExistingChunks,
            PreGenConfig.FILE_NAME
        )), false);
        return 1;
    }

    /**
     * Uses the currently selected world and center; selectedLevel has already told the player why
     * when it returns null.
     */
    private static synchronized int startPreGen(CommandSourceStack source, int worldK, boolean profile) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        return startPreGen(source, level, worldK, centerX, centerZ, profile);
    }

    /** The explicitly selected world, or the source's own world when none is selected. */
    private static ServerLevel selectedLevel(CommandSourceStack source) {
        ResourceKey<Level> worldKey = selectedWorld;
        // With no world chosen this is the world of whoever ran the command, so the same start can
        // land in different dimensions for different players.
        ServerLevel level = worldKey != null ? source.getServer().getLevel(worldKey) : source.getLevel();
        if (level == null) {
            source.sendFailure(Component.literal("§c[PreGen] World " + worldKey.location()
                + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return level;
    }

    /**
     * Continues the run recorded in this dimension's save file with the same size and center.
     * Runs without a recorded, still-matching seed are refused rather than guessed at.
     */
    private static synchronized int resumePreGen(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        PreGenSaveFile record;
        try {
            // Any I/O or runtime failure while reading is reported to the player and nothing is
            // started.
            record = PreGenSaveFile.load(level);
        } catch (IOException | RuntimeException failure) {
            source.sendFailure(Component.literal("§c[PreGen] Could not read the save file: "
                + failure.getMessage()));
            return 0;
        }
        // A recorded run is only reused when the world seed still matches, otherwise the stored
        // tiles would describe chunks from another seed.
        if (record.seedChanged() || !record.hasLastRun()) {
            source.sendFailure(Component.literal("§e[PreGen] No earlier Ultra Fast Pregen run is recorded in "
                + level.dimension().location() + ". Use /pregen start <world_k>."));
            return 0;
        }
        // A completed run is still restarted with the same size and center; the note only warns
        // that it will have nothing left to do.
        if (record.lastCompleted()) {
            source.sendSuccess(() -> Component.literal(String.format(
                "§7[PreGen] The last run (%dk centered on [%d, %d]) already completed; every finished tile is skipped.",
                record.lastWorldK(), record.lastCenterX(), record.lastCenterZ()
            )), false);
        }
        // Profiling is never enabled on resume.
        return startPreGen(source, level, record.lastWorldK(), record.lastCenterX(), record.lastCenterZ(), false);
    }

    /**
     * Deletes this dimension's save file. Chunks that already exist on disk are still kept as
     * long as {@code skip_existing_chunks} is {@code true}.
     */
    private static synchronized int resetSaveFile(CommandSourceStack source) {
        ServerLevel level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        // Refused while a task runs, because that task still reads and writes the file being
        // deleted.
        DynamicBatchPreGen task = activeTask;
        if (task != null && task.isRunning()) {
            source.sendFailure(Component.literal("§c[PreGen] Stop the running task before resetting its save file."));
            return 0;
        }
        try {
            // The boolean separates "a file existed and was removed" from "there was nothing to
            // remove", so both answers count as success.
            boolean deleted = PreGenSaveFile.delete(level);
            source.sendSuccess(() -> Component.literal(deleted
                ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in " + level.dimension().location()
                    + "; chunks that exist on disk are still kept while skip_existing_chunks=true."
                : "§7[PreGen] " + level.dimension().location() + " has no Ultra Fast Pregen save file."), true);
            return 1;
        } catch (IOException failure) {
            source.sendFailure(Component.literal("§c[PreGen] Could not delete the save file: "
                + failure.getMessage()));
            return 0;
        }
    }

    private static synchronized int startPreGen(CommandSourceStack source, ServerLevel level, int worldK, int x, int z, boolean profile) {
        // This check sits inside the class-level lock shared by start, resume, reset and stop, so
        // two of these commands never run their checks at the same moment.
        if (activeTask != null && activeTask.isRunning()) {
            source.sendFailure(Component.literal("§c[PreGen] A pre-generation task is already currently running!"));
            return 0;
        }

        // A non-null result is the name of the mod that replaces the chunk system; the start is
        // refused and the reason goes to both the log and the player.
        String replacedBy = WorldgenCompat.chunkSystemReplacement();
        if (replacedBy != null) {
            String reason = replacedBy + " replaces Minecraft's chunk system (chunk storage, chunk holders "
                + "and the light engine), which Ultra Fast Pregen generates and saves through, and "
                + "Ultra Fast Pregen does not support it yet. Nothing was started. Pre-generate "
                + "without " + replacedBy + ", or with a pregenerator that asks the server for chunks (such as Chunky).";
            PreGenMod.LOGGER.warn("[PreGen] " + reason);
            source.sendFailure(Component.literal("§c[PreGen] " + reason));
            return 0;
        }

        // Half the side of a worldK-thousand-block square plus 160 more blocks, e.g. worldK = 10
        // gives 10 × 500 + 160 = 5160 blocks of reach from the center.
        long reach = worldK * 500L + 160L;
        // Casting to long before Math.abs keeps Integer.MIN_VALUE from staying negative; e.g. x =
        // 29,995,000 with reach 5160 gives 30,000,160, which is past 29,999,984 and refused.
        if (Math.abs((long) x) + reach > MAX_WORLD_COORDINATE || Math.abs((long) z) + reach > MAX_WORLD_COORDINATE) {
            source.sendFailure(Component.literal(String.format(
                "§c[PreGen] A %dk area centered on [%d, %d] reaches past the world limit of ±%d.",
                worldK, x, z, MAX_WORLD_COORDINATE
            )));
            return 0;
        }
        PreGenConfig config = PreGenConfig.load();
        // Shrink the batch to fit the heap that is free right now.
        long freeHeap = PreGenConfig.freeHeapBytes();
        // The free heap is sampled once and that same figure also decides batch overlap further
        // down.
        int batch = PreGenConfig.fitBatchToHeap(config.batchSizeBlocks, freeHeap);
        // When the fitted size differs only the server log gets the warning; the player who ran
        // the command is not told.
        if (batch != config.batchSizeBlocks) {
            String warning = String.format(
                "§e[PreGen] Only %.1f GB of heap is free, too little for batch_size=%d; using %d "
                    + "(a little slower). Give Minecraft more memory (-Xmx on a server, the launcher's "
                    + "memory setting in singleplayer) to use the configured size.",
                freeHeap / (1024.0 * 1024 * 1024), config.batchSizeBlocks, batch);
            // The pattern removes each § color code with its one following character, so the log
            // holds plain text.
            PreGenMod.LOGGER.warn(warning.replaceAll("§.", ""));
        }
        PreGenMod.LOGGER.info(String.format(
            "[PreGen] Starting generation for %dk x %dk in %s centered on [%d, %d] "
                + "| Batch: %d x %d blocks | Threads: %d%s | Existing chunks: %s §7(change in config/%s)",
            worldK, worldK, level.dimension().location(), x, z, batch, batch,
            config.threads, config.threadsFromCpuCount ? " (max)" : "",
            config.skipExistingChunks ? "kept" : "overwritten",
            PreGenConfig.FILE_NAME
        ).replaceAll("§.", ""));

        // The message listener passed here does nothing; players follow progress through /pregen
        // status.
        DynamicBatchPreGen task = new DynamicBatchPreGen(level, worldK, batch, config.threads, x, z, msg -> {});
        task.setTerrainPipeline(config.terrainPipeline);
        task.setParallelSteps(config.parallelSteps);
        task.setAlwaysParallelFeatures(config.alwaysParallelFeatures);
        task.setReleaseMemoryEachBatch(config.releaseMemoryEachBatch);
        task.setSkipExistingChunks(config.skipExistingChunks);
        // Turn off batch overlap when the free heap cannot hold it.
        if (!PreGenConfig.overlapFits(batch, freeHeap)) {
            task.setOverlapBatches(false);
        }
        if (profile) {
            task.enableProfiling();
        }
        // Stored before the thread starts, so status and stop can reach the task as soon as this
        // command returns.
        activeTask = task;

        // The generation work runs on its own thread so the command returns at once; as a daemon
        // thread it does not keep the JVM alive at shutdown.
        Thread coordinator = new Thread(task::start, "PreGen-Worker");
        coordinator.setDaemon(true);
        coordinator.start();
        return 1;
    }

    private static int setWorld(CommandSourceStack source, ServerLevel level) {
        // Only the dimension key is stored; the level is looked up again at each start, so a
        // dimension that is no longer loaded fails there with a message.
        selectedWorld = level.dimension();
        source.sendSuccess(() -> Component.literal("§a[PreGen] Next /pregen start generates in §f"
            + level.dimension().location() + "§a" + runningNote()), true);
        return 1;
    }

    private static int setCenter(CommandSourceStack source, ColumnPos position) {
        // These are block coordinates and only affect later plain starts, not a running task or
        // resume.
        centerX = position.x();
        centerZ = position.z();
        source.sendSuccess(() -> Component.literal(String.format(
            "§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a%s",
            position.x(), position.z(), runningNote()
        )), true);
        return 1;
    }

    /** A running task keeps its world and center; say so. */
    private static String runningNote() {
        // Read once so a task that finishes between two reads cannot give a mixed answer.
        DynamicBatchPreGen task = activeTask;
        return task != null && task.isRunning()
            ? " §7(the running task keeps its current settings)"
            : ".";
    }

    private static int showSettings(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(settingsLine()), false);
        return 1;
    }

    private static String settingsLine() {
        // Read once so the null check and the printed name come from the same value.
        ResourceKey<Level> worldKey = selectedWorld;
        return String.format(
            "§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7. Change with /pregen world <dimension> "
                + "and /pregen center <x> <z>.",
            worldKey != null ? worldKey.location().toString() : "your current world",
            centerX, centerZ
        );
    }

    private static synchronized int stopPreGen(CommandSourceStack source) {
        // Returns 0 both when no task was ever started and when the stored task has already
        // stopped.
        if (activeTask == null || !activeTask.isRunning()) {
            source.sendFailure(Component.literal("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }
        // Cancel only requests the stop; this command returns before the task has actually ended.
        activeTask.cancel();
        source.sendSuccess(() -> Component.literal("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."), true);
        return 1;
    }

    private static int statusPreGen(CommandSourceStack source) {
        DynamicBatchPreGen task = activeTask;
        // Idle is only shown before the first start, because activeTask is never reset to null.
        if (task == null) {
            source.sendSuccess(() -> Component.literal(
                "§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n" + settingsLine()
            ), false);
            return 1;
        }

        // Each counter is read separately from a task that may still be running, so the figures
        // can come from slightly different moments.
        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();
        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();

        double overallSpeed = task.getRealtimeChunksPerSecond();
        long elapsed = task.getElapsedMillis();

        // Obtain real-time JVM resource memory stats
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole megabytes; used is measured against the heap the JVM
        // has currently reserved, and max is the most it may grow to.
        long totalMemoryMB = runtime.totalMemory() / (1024 * 1024);
        long freeMemoryMB = runtime.freeMemory() / (1024 * 1024);
        long maxMemoryMB = runtime.maxMemory() / (1024 * 1024);
        long usedMemoryMB = totalMemoryMB - freeMemoryMB;

        // The skipped figure is the task's resumed-chunk count, shown as chunks that were already
        // generated.
        String msg = String.format(
            "§6========== [PreGen Status] ==========\n" +
            "§aOverall Progress: §e%.1f%%\n" +
            "§aCompleted Tiles: §e%d / %d\n" +
            "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n" +
            "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n" +
            "§aCurrent Tile: §f%d §7Block [%d, %d]\n" +
            "§aOverall Speed: §f%.1f chunks/s\n" +
            "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n" +
            "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n" +
            "§6=====================================",
            task.getProgressPercent(),
            completedBatches, total,
            completedChunks, totalChunks, task.getResumedChunksCount(),
            task.getWorldName(), task.getCenterX(), task.getCenterZ(),
            current, task.getCurrentMinX(), task.getCurrentMinZ(),
            overallSpeed,
            DynamicBatchPreGen.formatDuration(elapsed),
            task.getEstimatedRemainingTime(),
            usedMemoryMB, totalMemoryMB, maxMemoryMB
        );

        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }
}
