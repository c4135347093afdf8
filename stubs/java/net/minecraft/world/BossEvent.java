package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft 1.21.1's {@code BossEvent}: the state of a boss bar. Plain. */
public abstract class BossEvent {
    protected final UUID id = UUID.randomUUID();
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /**
     * Minecraft's enum also has pink, blue, purple and white.
     */
    public enum BossBarColor { GREEN, RED, YELLOW }

    public enum BossBarOverlay { PROGRESS }
}
