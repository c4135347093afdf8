package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for Minecraft 1.21.1's {@code StringTag}: NBT type 8, modified UTF-8 as {@code writeUTF}. Plain. */
public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = () -> TAG_STRING;

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }
}
