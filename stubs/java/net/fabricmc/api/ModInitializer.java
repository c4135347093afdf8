package net.fabricmc.api;

/** Stand-in for Fabric Loader's {@code ModInitializer}: a {@code main} entrypoint, run once after the loader boots. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
