package net.minecraft.core;

/** Stand-in for Minecraft 1.21.1's {@code Registry}: the game objects of one kind by id; here only its lookup. */
public interface Registry<T> {
    HolderGetter<T> asLookup();
}
