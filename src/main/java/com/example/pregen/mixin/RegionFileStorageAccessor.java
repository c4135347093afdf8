/*
 * Exposes RegionFileStorage's folder and its cache of open region files, and invokes its private
 * getRegionFile for a chunk position.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {
    /**
     * Directory the storage reads and writes its region files in.
     */
    @Accessor("folder") Path pregen$getFolder();

    /**
     * Vanilla's cache of open region files.
     */
    @Accessor("regionCache") Long2ObjectLinkedOpenHashMap<RegionFile> pregen$getRegionCache();

    /**
     * Failures while getting or opening the region file surface as IOException to the caller.
     */
    @Invoker("getRegionFile") RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;
}
