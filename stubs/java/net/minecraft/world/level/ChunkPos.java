package net.minecraft.world.level;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkPos}: a chunk's coordinates, packed into a long as x in the low and z in
 * the high 32 bits. Plain.
 */
public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long packed) {
        this(getX(packed), getZ(packed));
    }

    public static long asLong(int x, int z) {
        return x & 0xFFFFFFFFL | (long) z << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    public int getRegionX() {
        return x >> 5;
    }

    public int getRegionZ() {
        return z >> 5;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        // The hash here is taken from the packed long, whereas Minecraft's ChunkPos mixes x and z
        // through its own hash function, so hash values differ.
        return Long.hashCode(toLong());
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
