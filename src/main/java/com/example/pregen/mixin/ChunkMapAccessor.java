/*
 * Mixin bridge on ChunkMap: two invokers call its private holder lookups, and an accessor returns
 * the pending-unload map object the ChunkMap itself holds.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Bridges to ChunkMap's otherwise-private chunk-holder lookup/eviction internals. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Takes a chunk position packed into one long, as ChunkPos.asLong(x, z) packs it; the same
     * packing applies to the visible lookup below.
     */
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder pregen$getUpdatingChunk(long chunkPos);

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder pregen$getVisibleChunk(long chunkPos);

    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();
}
