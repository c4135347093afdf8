package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in for Minecraft 1.21.1's {@code LevelChunkTicks}: the ticks scheduled in one chunk. Plain. */
public class LevelChunkTicks<T> implements TickContainerAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public void schedule(ScheduledTick<T> tick) {
        // Keeps duplicates, which Minecraft ignores.
        ticks.add(tick);
    }

    public Stream<ScheduledTick<T>> getAll() {
        return ticks.stream();
    }
}
