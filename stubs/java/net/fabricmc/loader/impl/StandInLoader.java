package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader: reads every {@code fabric.mod.json} on the class path and at the root of each jar in
 * the game dir's {@code mods/} folder, boots the real Mixin library with their {@code mixins} configs (each
 * decorated with its mod's id, as Fabric does, so handler methods read {@code handler$...$<mod id>$...}) and calls
 * their {@code main} entrypoints, all through one transforming class loader. Game, Fabric API and mod classes
 * (child-first prefixes {@code net.minecraft.}, {@code com.mojang.}, {@code net.fabricmc.api.},
 * {@code net.fabricmc.fabric.}, {@code c2me.} for the C2ME stand-in, and each entrypoint's package) and the classes
 * of the jars in {@code mods/} load through it.
 */
public final class StandInLoader implements FabricLoader {
    private static final List<String> GAME_PREFIXES =
        List.of("net.minecraft.", "com.mojang.", "net.fabricmc.api.", "net.fabricmc.fabric.", "c2me.");
    private static StandInLoader instance;
    private static ClassLoader booted;
    /** The transforming class loader; the Mixin service reads it. */
    static TransformingClassLoader classLoader;

    private final Path gameDir;

    private StandInLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Boots once per JVM; later calls return the same class loader. */
    public static synchronized ClassLoader boot(Path gameDir) {
        if (booted != null) {
            return booted;
        }
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Map<String, String> configs = new LinkedHashMap<>();
            List<String> entrypoints = new ArrayList<>();
            List<String> prefixes = new ArrayList<>(GAME_PREFIXES);
            List<URL> mods = new ArrayList<>(Collections.list(
                StandInLoader.class.getClassLoader().getResources("fabric.mod.json")));
            List<URL> jars = new ArrayList<>();
            Path modsDir = gameDir.resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> files = Files.list(modsDir)) {
                    // Jars nested inside these jars are never looked at here, though Fabric Loader
                    // loads them too.
                    for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                        jars.add(jar.toUri().toURL());
                        mods.add(new URL("jar:" + jar.toUri() + "!/fabric.mod.json"));
                    }
                }
            }
            for (URL url : mods) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    // The depends block is never read, so unlike Fabric Loader a missing
                    // dependency does not stop the boot.
                    JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
                    JsonObject points = mod.getAsJsonObject("entrypoints");
                    List<String> modConfigs = new ArrayList<>();
                    strings(mod.getAsJsonArray("mixins"), modConfigs);
                    modConfigs.forEach(config -> configs.put(config, mod.get("id").getAsString()));
                    // Only main entrypoints run; Fabric Loader on a dedicated server also runs the
                    // server ones.
                    strings(points == null ? null : points.getAsJsonArray("main"), entrypoints);
                } catch (FileNotFoundException notAMod) {
                    // a jar in mods/ without fabric.mod.json: not a Fabric mod, skipped as Fabric does
                }
            }
            entrypoints.forEach(name -> prefixes.add(name.substring(0, name.lastIndexOf('.') + 1)));
            classLoader = new TransformingClassLoader(StandInLoader.class.getClassLoader(), prefixes,
                jars.toArray(URL[]::new));
            System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
            System.setProperty("mixin.service", StandInMixinService.class.getName());
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            configs.keySet().forEach(Mixins::addConfiguration);
            for (Config config : Mixins.getConfigs()) {
                if (configs.containsKey(config.getName())) {
                    config.getConfig().decorate(FabricUtil.KEY_MOD_ID, configs.get(config.getName()));
                }
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            classLoader.transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
            instance = new StandInLoader(gameDir.toAbsolutePath());
            Method onInitialize = classLoader.loadClass("net.fabricmc.api.ModInitializer").getMethod("onInitialize");
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(classLoader);
            try {
                for (String entrypoint : entrypoints) {
                    // Each entrypoint must name a class with a public no-argument constructor;
                    // Fabric Loader also accepts Class::member references and language adapters.
                    onInitialize.invoke(classLoader.loadClass(entrypoint).getConstructor().newInstance());
                }
            } finally {
                thread.setContextClassLoader(previous);
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Stand-in loader: an entrypoint failed", e.getCause());
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Stand-in loader failed to boot", e);
        }
        booted = classLoader;
        return booted;
    }

    /**
     * Adds the names in {@code array} to {@code into}: strings, or objects ({@code {"config": ...} } in
     * {@code mixins}, {@code {"value": ...} } in entrypoints) unless their {@code environment} is the client.
     */
    private static void strings(JsonArray array, List<String> into) {
        if (array != null) {
            for (JsonElement element : array) {
                JsonObject entry = element.isJsonObject() ? element.getAsJsonObject() : null;
                if (entry == null) {
                    into.add(element.getAsString());
                } else if (!entry.has("environment") || !entry.get("environment").getAsString().equals("client")) {
                    into.add(entry.get(entry.has("config") ? "config" : "value").getAsString());
                }
            }
        }
    }

    /** The booted loader, for {@link FabricLoader#getInstance()}. */
    public static synchronized FabricLoader instance() {
        if (instance == null) {
            throw new IllegalStateException("The stand-in loader has not booted");
        }
        return instance;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
