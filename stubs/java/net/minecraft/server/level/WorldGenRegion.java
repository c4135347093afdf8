package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * Stand-in for Minecraft 1.21.1's {@code WorldGenRegion}: the chunk being generated and its neighbours within
 * {@code radius} chunks, as one level for a generation step. The neighbours are looked up once, through
 * {@code level.getChunkSource().getChunk(x, z, CARVERS, false)} (where the mod's grid answers on its workers); reads
 * and writes outside the region or in an absent chunk see air and are dropped. Plain;
 * written from Ultra Fast Pregen's calls.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final int radius;
    private final ChunkAccess[] chunks;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ChunkAccess center, int radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
        int size = 2 * radius + 1;
        this.chunks = new ChunkAccess[size * size];
        ChunkPos pos = center.getPos();
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                chunks[(dz + radius) * size + dx + radius] = dx == 0 && dz == 0 ? center
                    : level.getChunkSource().getChunk(pos.x + dx, pos.z + dz, ChunkStatus.CARVERS, false);
            }
        }
        this.random = RandomSource.create(WorldgenRandom.seedAt(level.getSeed(), pos.x, pos.z, 0x2E610L));
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    /** The region's chunk there, or null outside the region or if absent. */
    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        int dx = chunkX - center.getPos().x;
        int dz = chunkZ - center.getPos().z;
        // Outside the region this gives null, and reads then see air; the real region throws
        // there, reporting the chunk as unavailable during world generation.
        if (Math.abs(dx) > radius || Math.abs(dz) > radius) {
            return null;
        }
        return chunks[(dz + radius) * (2 * radius + 1) + dx + radius];
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /** Writes through the chunk's {@code setBlockState}, only within the region. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        ChunkAccess chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.setBlockState(pos, state, false) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = getChunk(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x, z) + 1;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getMaxBuildHeight() {
        return level.getMaxBuildHeight();
    }

    /** A random source seeded from the world seed and the centre chunk; for one thread. */
    public RandomSource getRandom() {
        return random;
    }
}
