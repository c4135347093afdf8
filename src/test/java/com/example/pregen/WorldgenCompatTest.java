/*
 * These tests check how WorldgenCompat matches mixin selectors against method names, how
 * DynamicBatchPreGen names the mods found in a failure's stack, and what the pregen reports when
 * other mods' mixins touch world generation. Most tests call started, which writes a game dir
 * holding the settings file and, if asked, a mod jar. It then launches a Server in a separate JVM
 * and types a start command. The Server's reader thread appends output lines to a shared list, and
 * await blocks on that list until a line matches or a deadline passes. The stronghold test runs in
 * this JVM through TestServer instead, then reads the saved chunks back to count structure starts.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * {@link WorldgenCompat}'s checks against other mods' mixin configs, and the structure locks during a pregen. Runs
 * that need another mod's config (package {@code othermod.mixin}, packed into a jar under {@code mods/}) start the
 * server stand-in in a JVM of their own, since Mixin applies a config to every class for the JVM's life.
 */
class WorldgenCompatTest {
    /**
     * Prefix of the log line that reports the chosen terrain path and its thread use; await
     * returns the first line containing it.
     */
    private static final String PIPELINE = "[PreGen] Terrain pipeline:";
    /** The pipeline line says features run on all threads, with no note after the thread count. */
    private static final String ALL_THREADS = ".*Structures, caves and features: \\d+ threads\\. .*";
    /**
     * The mixin config's name in brackets, as the messages print it; it matches the config that
     * started writes for othermod.
     */
    private static final String OTHER = "[othermod.mixins.json]";

    /**
     * JUnit gives each test a fresh directory; started puts each server under its own
     * subdirectory, so two servers in one test share nothing.
     */
    @TempDir
    Path dir;

    @Test
    void selectorsNameTheMethodsTheyTarget() {
        // The generator methods whose changes the fused path skips; every selector below is
        // checked against this set.
        Set<String> fill = WorldgenCompat.FUSED_SKIPPED_GENERATOR_METHODS;
        String owner = "Lnet/minecraft/world/level/levelgen/NoiseBasedChunkGenerator;";
        assertTrue(WorldgenCompat.selectorNames("fillFromNoise", fill));
        // A selector with an owner and a descriptor still has to match through the method name
        // between them.
        assertTrue(WorldgenCompat.selectorNames(owner + "fillFromNoise(Lx;)Ljava/util/concurrent/CompletableFuture;",
                fill));
        assertTrue(WorldgenCompat.selectorNames("method_12088", fill));
        // A lambda body named after a listed method counts as that method.
        assertTrue(WorldgenCompat.selectorNames("lambda$fillFromNoise$3", fill));
        // Wildcard and regex selectors must count as naming a listed method whenever their pattern
        // can match one.
        assertTrue(WorldgenCompat.selectorNames("createBiomes+", fill));
        assertTrue(WorldgenCompat.selectorNames("fill*", fill));
        assertTrue(WorldgenCompat.selectorNames("/fill.*/", fill));
        assertTrue(WorldgenCompat.selectorNames("name=/^fill/", fill));
        // Negative cases: a different name, a name with a prefix, and a longer name that only
        // starts with fillFromNoise.
        assertFalse(WorldgenCompat.selectorNames("buildSurface", fill));
        assertFalse(WorldgenCompat.selectorNames(owner + "doFill(II)V", fill));
        assertFalse(WorldgenCompat.selectorNames("net.minecraft.Foo.fillFromNoiseLater", fill));
        // lambdaOf accepts only the lambda$<step>$<n> form whose step is in the set exactly; a
        // longer step or a bare name fails.
        assertTrue(WorldgenCompat.lambdaOf("lambda$generateNoise$0", WorldgenCompat.FUSED_SKIPPED_STEPS));
        assertFalse(WorldgenCompat.lambdaOf("lambda$generateNoiseLater$0", WorldgenCompat.FUSED_SKIPPED_STEPS));
        assertFalse(WorldgenCompat.lambdaOf("generateNoise", WorldgenCompat.FUSED_SKIPPED_STEPS));
    }

    @Test
    void involvedModsNamesOtherModsHandlersAndFirstForeignClass() {
        // this mod's own handler, named by the loader as under Fabric: handler$<uid>$ultrafastpregen$<name>
        String own = handler(StrongholdStructure.class, "$pregen$lockLayout");
        assertTrue(own.matches("handler\\$[a-z0-9]+\\$ultrafastpregen\\$pregen\\$lockLayout"), own);
        // The frames run top first: a feature class, othermod's handler, this mod's own handler, a
        // c2me wrapOperation, then this mod's grid.
        Throwable cause = failure(null,
                "org.betterx.bclib.api.v2.levelgen.features.BCLFeature", "place",
                "net.minecraft.world.level.chunk.ChunkGenerator", "handler$zzb000$othermod$decorate",
                "net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure", own,
                "net.minecraft.world.level.levelgen.NoiseChunk", "wrapOperation$zza000$c2me-opts_dfc$fill",
                "com.example.pregen.InMemoryChunkGrid", "runOne");
        // Wrapping in a CompletionException with pool frames on top means involvedMods has to
        // search the cause chain, not just the top stack.
        Throwable top = failure(cause, "java.util.concurrent.CompletableFuture", "encodeThrowable",
                "com.example.pregen.PriorityWorkerPool$Ranked", "run");
        // Mod ids come from the handler names in frame order, this mod's own handler is left out,
        // and the first frame outside Minecraft and this mod is named by its class.
        assertEquals("othermod, c2me-opts_dfc, org.betterx.bclib.api.v2.levelgen.features.BCLFeature",
                DynamicBatchPreGen.involvedMods(top));
        // A stack with only this mod's handler and JDK frames yields an empty string.
        assertEquals("", DynamicBatchPreGen.involvedMods(failure(null, "net.minecraft.world.level.levelgen"
                + ".structure.structures.StrongholdStructure", own, "java.lang.Thread", "run")));
    }

    @Test
    void withOnlyThisModsMixinsTheFastPathsRunOnAllThreads() throws Exception {
        // A null modId writes no jar, and the empty settings leave every option at its default.
        try (Server server = started("own", "", null, null)) {
            String line = server.await(PIPELINE);
            // With no foreign mixins, the test expects the fused path, cell skipping on, and
            // features on all threads.
            assertTrue(line.contains("fused fast path") && line.contains("Cell-skipping noise fill: on")
                    && line.matches(ALL_THREADS), line);
        }
    }

    @Test
    void moonriseOnTheChunkMapRefusesTheStart() throws Exception {
        // A jar with a Moonrise mixin on the chunk map must make the start refuse with a message.
        try (Server server = started("moonrise", "", "moonrise", "moonrise.mixins.json", "ChunkMapMixin")) {
            assertTrue(server.await("[PreGen] Moonrise replaces Minecraft's chunk system")
                    .contains("Nothing was started"));
            server.type("pregen status");
            server.await("No active pre-generation task");
            // This runs after the status reply has arrived, so any start or pipeline line printed
            // before it would already be in the list.
            assertTrue(server.matching("Starting generation").isEmpty() && server.matching(PIPELINE).isEmpty());
        }
    }

    @Test
    void featurePlacementMixinRunsFeaturesOneChunkAtATimeUnderAuto() throws Exception {
        // Under auto, a feature-placement mixin moves features to one chunk at a time; under
        // always they stay parallel, but the config is still named.
        try (Server server = started("auto", "parallel_features=auto", "othermod", "othermod.mixins.json",
                "DecorationMixin")) {
            String line = server.await(PIPELINE);
            assertTrue(line.contains("except features one chunk at a time (other mods keep state in feature "
                    + "placement " + OTHER), line);
        }
        try (Server server = started("always", "parallel_features=always", "othermod", "othermod.mixins.json",
                "DecorationMixin")) {
            String line = server.await(PIPELINE);
            assertTrue(line.contains("features too although other mods keep state in feature placement " + OTHER),
                    line);
        }
    }

    @Test
    void noiseFillMixinPicksThePerStatusPathUnlessFusedIsForced() throws Exception {
        // Under auto, a noise-fill mixin selects Minecraft's per-status path, and a second line
        // names the mixin class, its injector kind and its target.
        try (Server server = started("auto", "terrain_pipeline=auto", "othermod", "othermod.mixins.json",
                "NoiseFillMixin")) {
            String line = server.await(PIPELINE);
            assertTrue(line.contains("Minecraft per-status path (other mods modify terrain generation " + OTHER),
                    line);
            assertTrue(server.await("Terrain changes of other mods that the fused path would skip")
                    .contains("othermod.mixin.NoiseFillMixin @Inject [fillFromNoise]"));
        }
        // Forcing fused prints a warning, keeps the fused path and turns cell skipping off.
        try (Server server = started("fused", "terrain_pipeline=fused", "othermod", "othermod.mixins.json",
                "NoiseFillMixin")) {
            server.await("terrain_pipeline=fused is forced although other mods modify terrain generation " + OTHER);
            String line = server.await(PIPELINE);
            assertTrue(line.contains("fused fast path") && line.contains("Cell-skipping noise fill: off"), line);
        }
    }

    @Test
    void strongholdsAndTemplatePiecesArePlacedOnAllThreads() throws Exception {
        // Both calls throw an AssertionError unless this mod's lock handlers were applied to these
        // classes.
        handler(StrongholdStructure.class, "$pregen$lockLayout");
        handler(TemplateStructurePiece.class, "$pregen$lockPlacement");
        // This test shares the in-JVM server's config directory, so the file is deleted in the
        // finally block.
        Path config = PreGenMod.configDirectory.resolve(PreGenConfig.FILE_NAME);
        Files.createDirectories(PreGenMod.configDirectory);
        Files.writeString(config, "terrain_pipeline=vanilla\n");
        // chunks -1312..-1249 x 1248..1311: 2x2 stronghold regions, 4x4 village regions
        TestServer.run("pregen center -20480 20480");
        // LogLines captures the log only from this point on, so the pipeline line of this run is
        // the one found.
        try (LogLines log = new LogLines()) {
            TestServer.whenIdle("pregen start 1");
            String line = log.await(PIPELINE);
            assertTrue(line.matches(ALL_THREADS), line);
            // The chunks are read only once the task reports completion, so they have all been
            // saved.
            log.await("completed successfully");
        } finally {
            // Restores the centre and resets the task, so later tests start from the default
            // state.
            TestServer.run("pregen center 0 0");
            TestServer.whenIdle("pregen reset");
            Files.deleteIfExists(config);
        }
        // With 2x2 stronghold regions and 4x4 village regions in the area, the test expects one
        // start per region: 4 and 16.
        assertEquals(4, placed(BuiltinStructures.STRONGHOLD, "minecraft:stone_bricks"));
        assertEquals(16, placed(BuiltinStructures.VILLAGE, "minecraft:oak_planks"));
    }

    /** Counts the area's start chunks of {@code structure}, each checked to hold {@code block} once saved. */
    private static int placed(Structure structure, String block) {
        // Scans chunk x -1312..-1249 and z 1248..1311, which is 64 by 64 chunks, the area the
        // stronghold test generated.
        int starts = 0;
        for (int x = -1312; x < -1248; x++) {
            for (int z = 1248; z < 1312; z++) {
                if (structure.isStartChunk(TestServer.SEED, x, z)) {
                    // The load is read from disk and join waits for it; orElseThrow fails the test
                    // if a start chunk was never saved.
                    CompoundTag chunk = WorldChunkIO.forLevel(TestServer.overworld()).load(ChunkPos.asLong(x, z))
                            .join().orElseThrow();
                    Set<String> names = new HashSet<>();
                    // Names from every section's palette are gathered; a block present in a
                    // section appears in that section's palette.
                    for (Tag section : chunk.getList("sections", Tag.TAG_COMPOUND)) {
                        ListTag palette = ((CompoundTag) section).getCompound("block_states")
                                .getList("palette", Tag.TAG_COMPOUND);
                        palette.forEach(entry -> names.add(((CompoundTag) entry).getString("Name")));
                    }
                    assertTrue(names.contains(block), structure + " at " + x + ", " + z + ": " + names);
                    starts++;
                }
            }
        }
        return starts;
    }

    /** The name of the handler method a mixin of this mod added to {@code target}, ending in {@code suffix}. */
    private static String handler(Class<?> target, String suffix) {
        // Looks for the first declared method whose name ends with the suffix; it throws an
        // AssertionError if there is none, which also proves the mixin was applied.
        return Arrays.stream(target.getDeclaredMethods()).map(Method::getName).filter(name -> name.endsWith(suffix))
                .findFirst().orElseThrow(() -> new AssertionError("no handler *" + suffix + " in " + target));
    }

    /** A failure whose stack is the given (class, method) pairs. */
    private static Throwable failure(Throwable cause, String... frames) {
        // Without a cause the failure is a plain IllegalStateException; with one it is a
        // CompletionException wrapping it, the shape a failed future produces.
        Throwable failure = cause == null ? new IllegalStateException("test") : new CompletionException(cause);
        // The frames come as (class, method) pairs, so the stack has half as many elements; a
        // trailing odd name is dropped.
        StackTraceElement[] stack = new StackTraceElement[frames.length / 2];
        for (int i = 0; i < stack.length; i++) {
            // The elements have no file name and line -1, because only class and method names are
            // read.
            stack[i] = new StackTraceElement(frames[2 * i], frames[2 * i + 1], null, -1);
        }
        failure.setStackTrace(stack);
        return failure;
    }

    /**
     * Starts a server stand-in on the game dir {@code name} with {@code conf} as the mod's settings and, unless
     * {@code modId} is null, a mod jar holding {@code config} with the given mixins of {@code othermod.mixin}, and
     * types {@code /pregen start 1}.
     */
    private Server started(String name, String conf, String modId, String config, String... mixins)
            throws IOException {
        // The returned path is the config directory <name>/config, created along with its parents.
        Path gameDir = Files.createDirectories(dir.resolve(name).resolve("config"));
        // The settings file always ends with a newline; an empty conf writes just that newline.
        Files.writeString(gameDir.resolve(PreGenConfig.FILE_NAME), conf + "\n");
        if (modId != null) {
            // The jar goes in <name>/mods as <modId>.jar.
            Path jar = Files.createDirectories(dir.resolve(name).resolve("mods")).resolve(modId + ".jar");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
                // The mod manifest lists the mixin config by name, so the loader applies it.
                entry(out, "fabric.mod.json", ("{\"schemaVersion\": 1, \"id\": \"%s\", \"version\": \"1.0\", "
                        + "\"mixins\": [\"%s\"]}").formatted(modId, config).getBytes(StandardCharsets.UTF_8));
                // The config is required and sets defaultRequire to 1, and its mixins list is the
                // given names joined as JSON strings.
                entry(out, config, ("{\"required\": true, \"package\": \"othermod.mixin\", \"compatibilityLevel\": "
                        + "\"JAVA_17\", \"mixins\": [\"%s\"], \"injectors\": {\"defaultRequire\": 1}}")
                        .formatted(String.join("\", \"", mixins)).getBytes(StandardCharsets.UTF_8));
                // Each mixin's compiled class is copied from this test's class path into the jar
                // at the same path.
                for (String mixin : mixins) {
                    String path = "othermod/mixin/" + mixin + ".class";
                    try (InputStream in = WorldgenCompatTest.class.getClassLoader().getResourceAsStream(path)) {
                        entry(out, path, in.readAllBytes());
                    }
                }
            }
        }
        Server server = new Server(dir.resolve(name));
        server.type("pregen start 1");
        return server;
    }

    private static void entry(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /** The server stand-in in a JVM of its own (this JVM's class path): commands typed in, output lines read. */
    private static final class Server implements AutoCloseable {
        /**
         * The three fields form the link to the child: input carries typed commands, and lines
         * gathers its output for the reader thread and await.
         */
        private final Process process;
        private final Writer input;
        private final List<String> lines = new ArrayList<>();

        Server(Path gameDir) throws IOException {
            // The child runs the same Java installation and class path as this JVM, with
            // StandInLauncher as its main class; stderr is merged into stdout, so both reach the
            // line list.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.StandInLauncher",
                    "--universe", gameDir.toString()).redirectErrorStream(true).start();
            input = process.outputWriter(StandardCharsets.UTF_8);
            // Reads the child's output until end of stream or until the stream closes when the
            // process is destroyed.
            Thread reader = new Thread(() -> {
                try (BufferedReader output = process.inputReader(StandardCharsets.UTF_8)) {
                    for (String line; (line = output.readLine()) != null; ) {
                        // Each line is added under the list's monitor, and notifyAll wakes any
                        // await waiting on it.
                        synchronized (lines) {
                            lines.add(line);
                            lines.notifyAll();
                        }
                    }
                } catch (IOException closed) {
                    // the process was ended
                }
            });
            // As a daemon, the reader thread cannot keep the test JVM alive after the tests
            // finish.
            reader.setDaemon(true);
            reader.start();
        }

        void type(String command) throws IOException {
            input.write(command + "\n");
            input.flush();
        }

        /** Waits up to a minute (two seconds once the JVM ended) for a line containing {@code text}; returns it. */
        String await(String text) throws InterruptedException {
            // A deadline of 60 000 ms from the call.
            long deadline = System.currentTimeMillis() + 60_000;
            synchronized (lines) {
                // matching takes the same monitor again, which Java allows because monitors are
                // reentrant.
                while (matching(text).isEmpty()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new AssertionError("No line containing '" + text + "' in:\n" + String.join("\n", lines));
                    }
                    // Once the child has exited, only lines already buffered can still arrive, so
                    // the wait is cut to at most 2 s from now.
                    if (!process.isAlive()) {
                        deadline = Math.min(deadline, System.currentTimeMillis() + 2_000);
                    }
                    // Each wait is capped at 500 ms, so process liveness and the deadline are
                    // re-checked even when no line arrives.
                    lines.wait(Math.min(left, 500));
                }
                // Returns the earliest matching line read so far.
                return matching(text).get(0);
            }
        }

        /**
         * The result is a copy taken under the lock, so callers can use it while the reader keeps
         * appending.
         */
        List<String> matching(String text) {
            synchronized (lines) {
                return lines.stream().filter(line -> line.contains(text)).toList();
            }
        }

        @Override
        public void close() throws InterruptedException {
            // Kills the child and waits for it to exit before the next test starts its own.
            process.destroyForcibly().waitFor();
        }
    }
}
