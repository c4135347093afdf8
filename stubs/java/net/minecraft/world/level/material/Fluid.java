package net.minecraft.world.level.material;

/** Stand-in for Minecraft 1.21.1's {@code Fluid}: a fluid type, used as a tick type here. Plain. */
public abstract class Fluid {
}
