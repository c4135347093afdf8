package net.minecraft.nbt;

import java.util.List;

/**
 * Stand-in for Minecraft 1.21.1's {@code StreamTagVisitor}, in the stand-in's own shape: {@link NbtIo#parse} tells
 * it the entries as it reads them, and it chooses which to read, enter or skip. Plain.
 */
public interface StreamTagVisitor {
    /** What to do with an entry; {@code ENTER} is for compounds only. */
    enum EntryResult { ENTER, READ, SKIP, HALT }

    /** The root tag's type id. */
    EntryResult visitRootEntry(byte type);

    /** An entry of the compound reached through {@code path} (the names of the compounds entered below the root). */
    EntryResult visitEntry(List<String> path, byte type, String name);

    /** The value of an entry answered with {@code READ}. */
    void visit(List<String> path, String name, Tag tag);
}
