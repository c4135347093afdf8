/*
 * Reads and replaces the CompoundTag held by an IOWorker pending store, a private nested class
 * targeted by its binary name.
 */
package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.chunk.storage.IOWorker$PendingStore")
public interface PendingStoreAccessor {
    @Accessor("data") void pregen$setData(CompoundTag data);

    @Accessor("data") CompoundTag pregen$getData();
}
