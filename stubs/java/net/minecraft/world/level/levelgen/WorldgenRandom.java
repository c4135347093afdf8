package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/**
 * Stand-in for Minecraft 1.21.1's {@code WorldgenRandom}: the random source of world generation, reseeded per chunk
 * for decoration and per feature, so that what a chunk places follows from the world seed and its position alone.
 * Plain; written from Ultra Fast Pregen's calls.
 */
public class WorldgenRandom implements RandomSource {
    private RandomSource source;

    public WorldgenRandom(long seed) {
        setSeed(seed);
    }

    public void setSeed(long seed) {
        source = RandomSource.create(seed);
    }

    /** Seeds for the decoration of the chunk whose lowest corner is at (minX, minZ); returns that seed. */
    public long setDecorationSeed(long levelSeed, int minX, int minZ) {
        // Hash-mixed here, unlike Minecraft's sum of minX and minZ times odd longs drawn from
        // levelSeed.
        long seed = seedAt(levelSeed, minX, minZ, 0xDEC0L);
        setSeed(seed);
        return seed;
    }

    /** Seeds for feature {@code index} of decoration step {@code step}. */
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(seedAt(decorationSeed, index, step, 0xFEA7L));
    }

    /** A well-mixed seed from a world seed, two coordinates and a salt (64-bit finalizer mixing). */
    public static long seedAt(long seed, int x, int z, long salt) {
        long h = mix(seed ^ salt * 0x9E3779B97F4A7C15L);
        h = mix(h + x * 0xC2B2AE3D27D4EB4FL);
        return mix(h + z * 0x165667B19E3779F9L);
    }

    private static long mix(long h) {
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        return h ^ h >>> 33;
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }

    @Override
    public double nextDouble() {
        return source.nextDouble();
    }
}
