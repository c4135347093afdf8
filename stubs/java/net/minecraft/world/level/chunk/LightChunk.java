package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft 1.21.1's {@code LightChunk}: a chunk as the light engine sees it (type only here). */
public interface LightChunk {
}
