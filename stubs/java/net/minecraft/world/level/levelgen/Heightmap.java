package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Stand-in for Minecraft 1.21.1's {@code Heightmap}: per column of a chunk, one above the highest block the type
 * counts, relative to the chunk's minimum y, packed as the documented chunk format stores it (256 entries of
 * ceil(log2(height + 1)) bits, entries not spanning longs). Plain; written from Ultra Fast Pregen's calls.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int bits;
    private final int perLong;
    private final long[] data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.bits = 32 - Integer.numberOfLeadingZeros(chunk.getMaxBuildHeight() - chunk.getMinBuildHeight());
        this.perLong = 64 / bits;
        this.data = new long[(256 + perLong - 1) / perLong];
    }

    /**
     * Takes a block set at local x, world y, local z into account.
     *
     * @return whether the column's height changed
     */
    public boolean update(int x, int y, int z, BlockState state) {
        int column = x + z * 16;
        int first = get(column) + chunk.getMinBuildHeight();
        if (y >= first) {
            if (!type.counts(state)) {
                return false;
            }
            set(column, y + 1 - chunk.getMinBuildHeight());
            return true;
        }
        if (y != first - 1 || type.counts(state)) {
            return false;
        }
        int below = y - 1;
        while (below >= chunk.getMinBuildHeight() && !type.counts(
            chunk.getSection(chunk.getSectionIndex(below)).getBlockState(x, below & 15, z))) {
            below--;
        }
        set(column, below + 1 - chunk.getMinBuildHeight());
        return true;
    }

    /** One above the highest block the type counts in a local column, in world y; the chunk's minimum if none. */
    public int getFirstAvailable(int x, int z) {
        return get(x + z * 16) + chunk.getMinBuildHeight();
    }

    /** Computes these heightmaps of the chunk from its blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, java.util.Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = chunk.getMaxBuildHeight() - 1;
                    while (y >= chunk.getMinBuildHeight() && !type.counts(
                        chunk.getSection(chunk.getSectionIndex(y)).getBlockState(x, y & 15, z))) {
                        y--;
                    }
                    heightmap.set(x + z * 16, y + 1 - chunk.getMinBuildHeight());
                }
            }
        }
    }

    public long[] getRawData() {
        return data;
    }

    /** Replaces the packed data with stored data of the same layout. */
    public void setRawData(long[] raw) {
        // This stub throws on a length mismatch. Minecraft logs a warning and recomputes the
        // heightmap from the blocks.
        if (raw.length != data.length) {
            throw new IllegalArgumentException("heightmap of " + raw.length + " longs, expected " + data.length);
        }
        System.arraycopy(raw, 0, data, 0, data.length);
    }

    private int get(int column) {
        return (int) (data[column / perLong] >>> column % perLong * bits & (1L << bits) - 1);
    }

    private void set(int column, int value) {
        int shift = column % perLong * bits;
        long mask = ((1L << bits) - 1) << shift;
        data[column / perLong] = data[column / perLong] & ~mask | (long) value << shift & mask;
    }

    /** The kinds of heightmap: the world-generation ones and the final ones of a finished chunk. */
    public enum Types {
        WORLD_SURFACE_WG(false),
        WORLD_SURFACE(false),
        OCEAN_FLOOR_WG(true),
        OCEAN_FLOOR(true);

        private final boolean solidOnly;

        Types(boolean solidOnly) {
            this.solidOnly = solidOnly;
        }

        /** Whether a block counts: any non-air block, or for the ocean floor only blocks without fluid. */
        boolean counts(BlockState state) {
            // For the ocean-floor types, this stub counts non-air blocks without fluid. Minecraft
            // counts blocks that block motion, so plants differ.
            return !state.isAir() && (!solidOnly || state.getFluidState().isEmpty());
        }
    }
}
