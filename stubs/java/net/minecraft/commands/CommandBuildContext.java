package net.minecraft.commands;

/** Stand-in for Minecraft 1.21.1's {@code CommandBuildContext}: what arguments may look up; a type only. */
public interface CommandBuildContext {
}
