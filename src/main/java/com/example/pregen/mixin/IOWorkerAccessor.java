/*
 * Mixin bridge on IOWorker: two accessors return its region storage and its map of pending writes,
 * and an invoker submits a task through the worker's private submission method.
 */
package com.example.pregen.mixin;

import com.mojang.datafixers.util.Either;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Bridges to {@link IOWorker}'s otherwise-private region storage and write-submission API. */
@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Accessor("storage")
    RegionFileStorage pregen$getStorage();

    /**
     * Keys are chunk positions; the wildcard value type leaves the entries readable only as
     * Object.
     */
    @Accessor("pendingWrites")
    Map<ChunkPos, ?> pregen$getPendingWrites();

    /**
     * T is inferred per call from the left type of the supplier's Either, which also types the
     * returned future.
     */
    @Invoker("submitTask")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task);
}
