package com.example.pregen.terrain;

/**
 * Whether the current thread is running the pregen's fused terrain path. The speed-up
 * mixins (flat climate index, column cache, mirrored Perlin noise, aquifer centre cache,
 * reusable biome supplier) only act while it is active; the server's own threads and
 * Minecraft's per-status path never see it active.
 */
public final class TerrainGenerationContext {
    /**
     * One flag per thread, so a worker on the fused path leaves other threads' generation
     * untouched; it starts false.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private TerrainGenerationContext() {
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }

    /**
     * Runs {@code task} with the context active on the calling thread; afterwards, also when the task fails, the
     * thread's previous state is restored.
     */
    public static void runActive(Runnable task) {
        // Restoring the saved value lets calls nest, so an inner runActive never switches off an
        // outer one.
        boolean previous = ACTIVE.get();
        ACTIVE.set(true);
        try {
            task.run();
        } finally {
            ACTIVE.set(previous);
        }
    }

    /** Whether {@code PerlinNoise} may sample through the mirrored {@link FastImprovedNoise}. */
    public static boolean isFastNoiseEnabled() {
        // Follows the context alone; there is no separate switch.
        return isActive();
    }
}
