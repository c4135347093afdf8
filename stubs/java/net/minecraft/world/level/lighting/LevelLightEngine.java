package net.minecraft.world.level.lighting;

/** Stand-in for Minecraft 1.21.1's {@code LevelLightEngine}: a level's light engine (type only here). */
public class LevelLightEngine {
}
