package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Stand-in for Minecraft 1.21.1's {@code WorldGenLevel}: a level that world generation reads and writes blocks in.
 * {@code ServerLevel} and {@code WorldGenRegion} are the two kinds; the defaults serve a server level, through the
 * chunks its chunk source has (any status). Plain; written from Ultra Fast Pregen's calls.
 */
public interface WorldGenLevel {
    long getSeed();

    int getMinBuildHeight();

    int getMaxBuildHeight();

    /** The server level being generated; by default this level itself. */
    default ServerLevel getLevel() {
        return (ServerLevel) this;
    }

    /** The state at a position; air where no chunk is at hand. */
    default BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = getLevel().getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY,
            false);
        // Air for an absent chunk; Minecraft's server level loads the chunk instead.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Sets a block; {@code flags} (update flags) are ignored here. Returns whether a chunk took it. */
    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = getLevel().getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY,
            false);
        return chunk != null && chunk.setBlockState(pos, state, false) != null;
    }

    /** One above the highest block the heightmap counts in the column; the bottom where no chunk is at hand. */
    default int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = getLevel().getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.EMPTY, false);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x, z) + 1;
    }
}
