package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Stand-in for Minecraft 1.21.1's {@code LevelTicks}: the ticks scheduled in a level. Plain. */
public class LevelTicks<T> implements TickAccess<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    @Override
    public void schedule(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    /** Drops the ticks scheduled inside the box. */
    public void clearArea(BoundingBox box) {
        ticks.removeIf(tick -> {
            BlockPos p = tick.pos();
            return p.getX() >= box.minX() && p.getX() <= box.maxX() && p.getY() >= box.minY()
                && p.getY() <= box.maxY() && p.getZ() >= box.minZ() && p.getZ() <= box.maxZ();
        });
    }
}
