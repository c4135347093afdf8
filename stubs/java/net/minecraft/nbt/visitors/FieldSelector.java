package net.minecraft.nbt.visitors;

import java.util.List;

import net.minecraft.nbt.TagType;

/**
 * Stand-in for Minecraft 1.21.1's {@code FieldSelector}: a field of a given type and name, inside the compounds named
 * by {@code path} below the root. Plain.
 */
public record FieldSelector(List<String> path, TagType<?> type, String name) {
    public FieldSelector(TagType<?> type, String name) {
        this(List.of(), type, name);
    }

    public FieldSelector(String parent, TagType<?> type, String name) {
        this(List.of(parent), type, name);
    }
}
