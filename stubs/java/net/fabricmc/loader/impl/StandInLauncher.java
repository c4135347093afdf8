package net.fabricmc.loader.impl;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader's server launcher: boots {@link StandInLoader} on the game dir given by
 * {@code --universe DIR} (default {@code run}), then runs {@code net.minecraft.server.Main} through its class loader
 * with all the arguments.
 */
public final class StandInLauncher {
    private StandInLauncher() {
    }

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--universe")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        ClassLoader loader = StandInLoader.boot(gameDir);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass("net.minecraft.server.Main").getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
