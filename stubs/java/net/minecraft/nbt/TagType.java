package net.minecraft.nbt;

/** Stand-in for Minecraft 1.21.1's {@code TagType}: names a kind of tag by its type id. Plain. */
public interface TagType<T extends Tag> {
    byte getId();
}
