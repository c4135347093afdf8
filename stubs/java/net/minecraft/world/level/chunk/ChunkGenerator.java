package net.minecraft.world.level.chunk;

/** Stand-in for Minecraft 1.21.1's {@code ChunkGenerator}: a dimension's chunk generator (type only here). */
public abstract class ChunkGenerator {
}
