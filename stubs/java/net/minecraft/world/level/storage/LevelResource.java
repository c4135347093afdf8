package net.minecraft.world.level.storage;

/** Stand-in for Minecraft 1.21.1's {@code LevelResource}: a place inside the world folder. Plain. */
public record LevelResource(String id) {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");
}
