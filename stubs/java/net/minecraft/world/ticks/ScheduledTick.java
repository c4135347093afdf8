package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft 1.21.1's {@code ScheduledTick}: a block or fluid tick due at a game time. Plain. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick) {
}
