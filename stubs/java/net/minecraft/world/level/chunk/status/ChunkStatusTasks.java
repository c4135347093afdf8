package net.minecraft.world.level.chunk.status;

/**
 * Stand-in for Minecraft 1.21.1's {@code ChunkStatusTasks}: the holder of each status's generation task. The
 * tasks are not written yet (world generation stand-in); the mod only names the class.
 */
public final class ChunkStatusTasks {
    private ChunkStatusTasks() {
    }
}
