package net.minecraft.world.ticks;

/** Stand-in for Minecraft 1.21.1's {@code TickContainerAccess}: a chunk's scheduled ticks. Plain. */
public interface TickContainerAccess<T> extends TickAccess<T> {
}
