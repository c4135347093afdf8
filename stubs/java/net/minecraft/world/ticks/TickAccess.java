package net.minecraft.world.ticks;

/** Stand-in for Minecraft 1.21.1's {@code TickAccess}: something ticks can be scheduled in. Plain. */
public interface TickAccess<T> {
    void schedule(ScheduledTick<T> tick);
}
