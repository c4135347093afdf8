package net.fabricmc.loader.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.platform.launcher.LauncherInterceptor;

/**
 * Loads the tests as the server loads the mod: boots {@link StandInLoader} once per test JVM (game dir
 * {@code target/test-run}, emptied first) and makes its class loader the context class loader while JUnit works, so
 * JUnit loads the test classes (package {@code com.example.pregen}) through it, mixins applied.
 */
public final class MixinTestInterceptor implements LauncherInterceptor {
    private static ClassLoader loader;

    public MixinTestInterceptor() {
        // The static field and the class lock boot the loader once per JVM, however many
        // interceptors JUnit builds.
        synchronized (MixinTestInterceptor.class) {
            if (loader == null) {
                Path gameDir = Path.of("target", "test-run");
                if (Files.exists(gameDir)) {
                    try (Stream<Path> paths = Files.walk(gameDir)) {
                        // Reverse order deletes files before the folders holding them, since
                        // File.delete fails on a folder that is not empty.
                        paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                loader = StandInLoader.boot(gameDir);
            }
        }
    }

    @Override
    public <T> T intercept(Invocation<T> invocation) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return invocation.proceed();
        } finally {
            // Restored even when the invocation throws, so later code outside JUnit's work does
            // not keep the test loader.
            thread.setContextClassLoader(previous);
        }
    }

    @Override
    public void close() {
    }
}
