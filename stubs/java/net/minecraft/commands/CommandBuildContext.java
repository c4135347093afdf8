package net.minecraft.commands;

/** Stand-in for Minecraft 1.21.1's {@code CommandBuildContext}: what command arguments may look up; only a type here. */
public interface CommandBuildContext {
}
