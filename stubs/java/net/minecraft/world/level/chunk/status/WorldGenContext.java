package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Stand-in for Minecraft 1.21.1's {@code WorldGenContext}: what generation steps work with. Plain. */
public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
