/*
 * Calls ThreadedLevelLightEngine's private updateChunkStatus for a chunk position, so code outside
 * the engine can trigger it directly.
 */
package com.example.pregen.mixin;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineInvoker {
    @Invoker("updateChunkStatus") void callUpdateChunkStatus(ChunkPos pos);
}
