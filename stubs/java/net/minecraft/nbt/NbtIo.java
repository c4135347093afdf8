/*
 * Reads a whole tree through read, or streams it through parse and walk, where the visitor chooses
 * for each entry whether to read, skip, enter or halt. skip consumes any tag type by its size, but
 * read rejects short, float and int-array tags, which Minecraft's reader accepts. Each nested
 * level counts toward a depth limit of 512.
 */
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for Minecraft 1.21.1's {@code NbtIo}: binary NBT with a root compound named "" (gzip when compressed).
 * It reads byte, int, long, double, byte-array, string, list, compound and long-array tags, and skips every type. Plain.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;
    /** Payload size per type id: fixed for 1 to 6, per element for the arrays 7, 11 and 12. */
    private static final int[] SIZES = {0, 1, 2, 4, 8, 4, 8, 1, 0, 0, 0, 4, 8};

    private NbtIo() {
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter is ignored, so no quota comes from it, unlike Minecraft, which charges
        // each read against the accounter.
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))));
    }

    /** Writes gzip-compressed NBT; {@code out} stays open. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        // Unlike Minecraft's writeCompressed, which closes the stream it is given, this only
        // finishes the gzip data.
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, data);
        data.flush();
        gzip.finish();
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) read(in, Tag.TAG_COMPOUND, 1);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Streams the NBT past {@code visitor}, reading only what it asks for, until it halts. */
    public static void parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_END) {
            in.readUTF();
            if (visitor.visitRootEntry(type) == StreamTagVisitor.EntryResult.ENTER) {
                walk(in, visitor, List.of(), 1);
            }
        }
    }

    /** Visits a compound's entries; false once the visitor halted. */
    private static boolean walk(DataInput in, StreamTagVisitor visitor, List<String> path, int depth)
            throws IOException {
        checkDepth(depth);
        for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
            String name = in.readUTF();
            switch (visitor.visitEntry(path, type, name)) {
                case HALT -> {
                    return false;
                }
                case READ -> visitor.visit(path, name, read(in, type, depth + 1));
                case SKIP -> skip(in, type, depth + 1);
                case ENTER -> {
                    List<String> inner = new ArrayList<>(path);
                    inner.add(name);
                    if (!walk(in, visitor, List.copyOf(inner), depth + 1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static Tag read(DataInput in, byte type, int depth) throws IOException {
        checkDepth(depth);
        switch (type) {
            case Tag.TAG_BYTE:
                return new ByteTag(in.readByte());
            case Tag.TAG_INT:
                return new IntTag(in.readInt());
            case Tag.TAG_LONG:
                return new LongTag(in.readLong());
            case Tag.TAG_DOUBLE:
                return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING:
                return new StringTag(in.readUTF());
            case Tag.TAG_BYTE_ARRAY:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            case Tag.TAG_LONG_ARRAY:
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            case Tag.TAG_LIST:
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) {
                    list.add(read(in, elementType, depth + 1));
                }
                return list;
            case Tag.TAG_COMPOUND:
                CompoundTag compound = new CompoundTag();
                for (byte entry; (entry = in.readByte()) != Tag.TAG_END; ) {
                    compound.put(in.readUTF(), read(in, entry, depth + 1));
                }
                return compound;
            default:
                throw new IOException("NBT tag type " + type + " is not read by this stand-in");
        }
    }

    private static void skip(DataInput in, byte type, int depth) throws IOException {
        checkDepth(depth);
        switch (type) {
            case 1, 2, 3, 4, 5, 6 -> skipBytes(in, SIZES[type]);
            case 7, 11, 12 -> skipBytes(in, (long) in.readInt() * SIZES[type]);
            case Tag.TAG_STRING -> skipBytes(in, in.readUnsignedShort());
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                for (int i = in.readInt(); i > 0; i--) {
                    skip(in, elementType, depth + 1);
                }
            }
            case Tag.TAG_COMPOUND -> {
                for (byte entry; (entry = in.readByte()) != Tag.TAG_END; ) {
                    skipBytes(in, in.readUnsignedShort());
                    skip(in, entry, depth + 1);
                }
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static void skipBytes(DataInput in, long count) throws IOException {
        for (long left = count; left > 0; left--) {
            int skipped = in.skipBytes((int) Math.min(left, Integer.MAX_VALUE));
            if (skipped > 0) {
                left -= skipped - 1;
            } else {
                in.readByte();
            }
        }
    }

    private static void checkDepth(int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        }
    }
}
