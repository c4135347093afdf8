package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader: reads every {@code fabric.mod.json} on the class path, boots the real Mixin library
 * with their {@code mixins} configs and calls their {@code main} entrypoints, all through one transforming class
 * loader. Game, Fabric API and mod classes (child-first prefixes {@code net.minecraft.}, {@code com.mojang.},
 * {@code net.fabricmc.api.}, {@code net.fabricmc.fabric.}, {@code c2me.} for the C2ME stand-in, and each
 * entrypoint's package) load through it.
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
            List<String> configs = new ArrayList<>();
            List<String> entrypoints = new ArrayList<>();
            List<String> prefixes = new ArrayList<>(GAME_PREFIXES);
            for (URL url : Collections.list(StandInLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
                    JsonObject points = mod.getAsJsonObject("entrypoints");
                    strings(mod.getAsJsonArray("mixins"), configs);
                    strings(points == null ? null : points.getAsJsonArray("main"), entrypoints);
                }
            }
            entrypoints.forEach(name -> prefixes.add(name.substring(0, name.lastIndexOf('.') + 1)));
            classLoader = new TransformingClassLoader(StandInLoader.class.getClassLoader(), prefixes);
            System.setProperty("mixin.bootstrapService", StandInMixinBootstrap.class.getName());
            System.setProperty("mixin.service", StandInMixinService.class.getName());
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
            configs.forEach(Mixins::addConfiguration);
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

    private static void strings(JsonArray array, List<String> into) {
        if (array != null) {
            for (JsonElement element : array) {
                into.add(element.getAsString());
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
