package net.minecraft.world.level.levelgen;

/**
 * Stand-in for Minecraft 1.21.1's {@code RandomState}: a generator's noises and density functions, seeded for one
 * world. Plain; written from Ultra Fast Pregen's calls.
 */
public final class RandomState {
    private final NoiseRouter router;

    public RandomState(NoiseRouter router) {
        this.router = router;
    }

    public NoiseRouter router() {
        return router;
    }
}
