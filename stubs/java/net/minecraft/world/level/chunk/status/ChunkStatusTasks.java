/*
 * Runs each status's step in a reduced form: some checks and side effects of Minecraft's steps are
 * left out, as noted below.
 */
package net.minecraft.world.level.chunk.status;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStatusTasks}: each status's generation task, calling the generator
 * (and the light engine for the light statuses). Each task gets its own {@link StructureManager} and, where the
 * generator wants one, a {@link WorldGenRegion}: radius 1 for features, the chunk alone otherwise. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public final class ChunkStatusTasks {
    /** A status's task: brings the chunk from the previous status to this one. */
    @FunctionalInterface
    interface Task {
        CompletableFuture<ChunkAccess> run(WorldGenContext context, ChunkAccess chunk);
    }

    private static final Map<ChunkStatus, Task> TASKS = new IdentityHashMap<>();

    static {
        TASKS.put(ChunkStatus.EMPTY, (context, chunk) -> done(chunk));
        TASKS.put(ChunkStatus.STRUCTURE_STARTS, ChunkStatusTasks::generateStructureStarts);
        TASKS.put(ChunkStatus.STRUCTURE_REFERENCES, ChunkStatusTasks::generateStructureReferences);
        TASKS.put(ChunkStatus.BIOMES, ChunkStatusTasks::generateBiomes);
        TASKS.put(ChunkStatus.NOISE, ChunkStatusTasks::generateNoise);
        TASKS.put(ChunkStatus.SURFACE, ChunkStatusTasks::generateSurface);
        TASKS.put(ChunkStatus.CARVERS, ChunkStatusTasks::generateCarvers);
        TASKS.put(ChunkStatus.FEATURES, ChunkStatusTasks::generateFeatures);
        TASKS.put(ChunkStatus.INITIALIZE_LIGHT, ChunkStatusTasks::initializeLight);
        TASKS.put(ChunkStatus.LIGHT, ChunkStatusTasks::light);
        TASKS.put(ChunkStatus.SPAWN, ChunkStatusTasks::generateSpawn);
        TASKS.put(ChunkStatus.FULL, ChunkStatusTasks::full);
    }

    private ChunkStatusTasks() {
    }

    /** Runs the task that brings {@code chunk} to {@code status}. */
    static CompletableFuture<ChunkAccess> run(ChunkStatus status, WorldGenContext context, ChunkAccess chunk) {
        return TASKS.get(status).run(context, chunk);
    }

    static CompletableFuture<ChunkAccess> generateStructureStarts(WorldGenContext context, ChunkAccess chunk) {
        ServerLevel level = context.level();
        // Structure starts are always created here; Minecraft skips this when the world's
        // generate-structures option is off.
        context.generator().createStructures(new StructureManager(level, chunk), chunk, level.getSeed());
        return done(chunk);
    }

    static CompletableFuture<ChunkAccess> generateStructureReferences(WorldGenContext context, ChunkAccess chunk) {
        ServerLevel level = context.level();
        context.generator().createReferences(new WorldGenRegion(level, chunk, 0), new StructureManager(level, chunk),
            chunk);
        return done(chunk);
    }

    static CompletableFuture<ChunkAccess> generateBiomes(WorldGenContext context, ChunkAccess chunk) {
        return context.generator().createBiomes(randomState(context), Blender.empty(),
            new StructureManager(context.level(), chunk), chunk);
    }

    static CompletableFuture<ChunkAccess> generateNoise(WorldGenContext context, ChunkAccess chunk) {
        return context.generator().fillFromNoise(Blender.empty(), randomState(context),
            new StructureManager(context.level(), chunk), chunk);
    }

    static CompletableFuture<ChunkAccess> generateSurface(WorldGenContext context, ChunkAccess chunk) {
        ServerLevel level = context.level();
        context.generator().buildSurface(new WorldGenRegion(level, chunk, 0), new StructureManager(level, chunk),
            randomState(context), chunk);
        return done(chunk);
    }

    static CompletableFuture<ChunkAccess> generateCarvers(WorldGenContext context, ChunkAccess chunk) {
        ServerLevel level = context.level();
        context.generator().applyCarvers(new WorldGenRegion(level, chunk, 0), level.getSeed(), randomState(context),
            new StructureManager(level, chunk), chunk);
        return done(chunk);
    }

    /**
     * Decorates through a radius-1 region, then computes the final heightmaps from the chunk's blocks; from then on
     * the chunk's writes keep them up to date.
     */
    static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext context, ChunkAccess chunk) {
        ServerLevel level = context.level();
        context.generator().applyBiomeDecoration(new WorldGenRegion(level, chunk, 1), chunk,
            new StructureManager(level, chunk));
        // Only the heightmaps this stub's ChunkStatus lists for FEATURES are primed, ocean floor
        // and world surface; Minecraft also primes the two motion-blocking heightmaps at this
        // step.
        Heightmap.primeHeightmaps(chunk, ChunkStatus.FEATURES.heightmapsAfter());
        return done(chunk);
    }

    static CompletableFuture<ChunkAccess> initializeLight(WorldGenContext context, ChunkAccess chunk) {
        ThreadedLevelLightEngine engine = context.level().getChunkSource().getLightEngine();
        if (chunk instanceof ProtoChunk proto) {
            proto.setLightEngine(engine);
        }
        // The flag passed here is isLightCorrect alone; Minecraft also requires the chunk's status
        // to be light or later before treating its light as correct.
        return engine.initializeLight(chunk, chunk.isLightCorrect());
    }

    static CompletableFuture<ChunkAccess> light(WorldGenContext context, ChunkAccess chunk) {
        return context.level().getChunkSource().getLightEngine().lightChunk(chunk, chunk.isLightCorrect());
    }

    static CompletableFuture<ChunkAccess> generateSpawn(WorldGenContext context, ChunkAccess chunk) {
        context.generator().spawnOriginalMobs(new WorldGenRegion(context.level(), chunk, 0));
        return done(chunk);
    }

    /** The full chunk: a proto chunk's {@code LevelChunk}; a wrapped or already full chunk as it is. */
    static CompletableFuture<ChunkAccess> full(WorldGenContext context, ChunkAccess chunk) {
        if (chunk instanceof ImposterProtoChunk imposter) {
            return done(imposter.getWrapped());
        }
        // Only the LevelChunk is built; Minecraft's full step also marks it loaded and registers
        // its block entities and ticks in the level.
        return done(chunk instanceof ProtoChunk proto ? new LevelChunk(context.level(), proto, null) : chunk);
    }

    private static RandomState randomState(WorldGenContext context) {
        return context.level().getChunkSource().randomState();
    }

    private static CompletableFuture<ChunkAccess> done(ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }
}
