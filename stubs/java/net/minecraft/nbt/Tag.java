package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Stand-in for Minecraft 1.21.1's {@code Tag}: one value of the binary NBT format, written as its type id, then
 * (inside a compound) its name, then its payload. Plain.
 */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_LONG_ARRAY = 12;

    /** The type id written before the payload. */
    byte getId();

    /** Writes the payload only. */
    void write(DataOutput out) throws IOException;
}
