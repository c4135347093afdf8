package com.example.pregen.terrain;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Direct block writes for proto chunks that have not yet reached
 * {@link ChunkStatus#INITIALIZE_LIGHT}: the block is written straight into its
 * section and the status's heightmaps are updated. Chunks at or past that
 * status, or with an unprimed heightmap, are declined.
 */
public final class FastBlockWrites {
    /** Whether the fast path is used. */
    public static volatile boolean enabled = true;

    private FastBlockWrites() {
    }

    /**
     * Set a block directly if the chunk has not yet reached light.
     *
     * @return the previous block state, or {@code null} to decline — the caller
     * must fall back to vanilla
     */
    public static BlockState setBeforeLight(ProtoChunk chunk, BlockPos pos, BlockState state) {
        ChunkStatus status = chunk.getPersistedStatus();
        if (status.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) {
            return null;
        }

        // Only positions inside the build height.
        int y = pos.getY();
        if (y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight()) {
            return null;
        }

        // Every heightmap this status keeps must already be primed, because the update below only
        // adjusts an existing map.
        EnumSet<Heightmap.Types> types = status.heightmapsAfter();
        for (Heightmap.Types type : types) {
            if (!chunk.hasPrimedHeightmap(type)) {
                return null;
            }
        }

        int sectionIndex = chunk.getSectionIndex(y);
        LevelChunkSection section = chunk.getSection(sectionIndex);
        if (section.hasOnlyAir() && state.is(Blocks.AIR)) {
            // Writing air into an all-air section changes nothing.
            return state;
        }

        // The mask gives section-local coordinates and also works for negative positions. For
        // example, x = -3 becomes 13.
        int x = pos.getX() & 15;
        int z = pos.getZ() & 15;
        BlockState prev = section.setBlockState(x, y & 15, z, state, false);

        for (Heightmap.Types type : types) {
            // Heightmaps are updated after the section write, using the new state.
            chunk.getOrCreateHeightmapUnprimed(type).update(x, y, z, state);
        }

        return prev;
    }
}
