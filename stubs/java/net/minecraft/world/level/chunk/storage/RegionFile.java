package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;

import net.minecraft.world.level.ChunkPos;

/**
 * Stand-in for Minecraft 1.21.1's {@code RegionFile}: one {@code r.X.Z.mca} file in the documented Anvil layout.
 * 4 KiB sectors; sector 0 holds the 1024 chunk locations (sector offset << 8 | sector count), sector 1 their
 * timestamps (epoch seconds), both big-endian and indexed by {@code (x & 31) + (z & 31) * 32}. A chunk is a frame:
 * 4-byte length (of what follows), 1-byte compression id, data. A chunk too big for 255 sectors keeps its data
 * in {@code c.X.Z.mcc} beside the region, and its frame only the compression id + 128. Not thread-safe: used on
 * the storage thread. Plain; written from Ultra Fast Pregen's calls.
 */
public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final int EXTERNAL = 128;

    private final RegionStorageInfo info;
    private final Path externalFolder;
    private final FileChannel file;
    private final int[] locations = new int[1024];
    /** Sectors in use, the two header sectors included. */
    private final BitSet used = new BitSet();

    /** Opens or creates the region file {@code path}; {@code sync} writes every change through to the disk. */
    public RegionFile(RegionStorageInfo info, Path path, Path externalFolder, boolean sync) throws IOException {
        this.info = info;
        this.externalFolder = externalFolder;
        OpenOption[] options = sync
            ? new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE,
                StandardOpenOption.DSYNC}
            : new OpenOption[] {StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE};
        this.file = FileChannel.open(path, options);
        used.set(0, 2);
        if (file.size() < 2 * SECTOR) {
            writeFully(ByteBuffer.allocate(2 * SECTOR), 0);
            return;
        }
        ByteBuffer header = readFully(0, 2 * SECTOR);
        for (int i = 0; i < 1024; i++) {
            locations[i] = header.getInt(i * 4);
            int start = locations[i] >>> 8;
            // Minecraft drops header entries that start in the header, count no sectors or reach
            // past the file's end; this stub keeps them and only leaves their sectors unmarked.
            if (locations[i] != 0 && start >= 2) {
                used.set(start, start + (locations[i] & 255));
            }
        }
    }

    public boolean hasChunk(ChunkPos pos) {
        return locations[slot(pos)] != 0;
    }

    /** The chunk's data, decompressed, or null if the region holds none. */
    public DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int location = locations[slot(pos)];
        if (location == 0) {
            return null;
        }
        ByteBuffer frame = readFully((long) (location >>> 8) * SECTOR, (location & 255) * SECTOR);
        int length = frame.remaining() < 5 ? 0 : frame.getInt();
        int id = length < 1 ? 0 : Byte.toUnsignedInt(frame.get());
        // Minecraft logs a truncated frame or unknown compression and returns null; this stub
        // throws.
        if (length < 1 || length - 1 > frame.remaining()) {
            throw new IOException("Chunk " + pos.x + "," + pos.z + " of " + info + " has a broken frame");
        }
        RegionFileVersion version = RegionFileVersion.fromId(id & ~EXTERNAL);
        if (version == null) {
            throw new IOException("Chunk " + pos.x + "," + pos.z + " of " + info + " has unknown compression " + id);
        }
        InputStream data = (id & EXTERNAL) != 0 ? Files.newInputStream(external(pos))
            : new ByteArrayInputStream(frame.array(), 5, length - 1);
        return new DataInputStream(version.wrap(data));
    }

    /** Stores a ready-made frame (length, compression id, data) as the chunk, in newly allocated sectors. */
    protected void write(ChunkPos pos, ByteBuffer frame) throws IOException {
        int slot = slot(pos);
        if (frame.remaining() > 255 * SECTOR) {
            int id = frame.get(frame.position() + 4);
            try (FileChannel out = FileChannel.open(external(pos), StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer data = frame.duplicate().position(frame.position() + 5);
                while (data.hasRemaining()) {
                    out.write(data);
                }
            }
            frame = ByteBuffer.allocate(5).putInt(1).put((byte) (id | EXTERNAL)).flip();
        } else {
            Files.deleteIfExists(external(pos));
        }
        int count = (frame.remaining() + SECTOR - 1) / SECTOR;
        int start = allocate(count);
        used.set(start, start + count);
        ByteBuffer sectors = ByteBuffer.allocate(count * SECTOR).put(frame.duplicate()).clear();
        writeFully(sectors, (long) start * SECTOR);
        int old = locations[slot];
        locations[slot] = start << 8 | count;
        writeFully(ByteBuffer.allocate(4).putInt(0, locations[slot]), slot * 4L);
        writeFully(ByteBuffer.allocate(4).putInt(0, (int) (System.currentTimeMillis() / 1000)), SECTOR + slot * 4L);
        if (old != 0 && old >>> 8 >= 2) {
            used.clear(old >>> 8, (old >>> 8) + (old & 255));
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }

    private static int slot(ChunkPos pos) {
        return (pos.x & 31) + (pos.z & 31) * 32;
    }

    private Path external(ChunkPos pos) {
        return externalFolder.resolve("c." + pos.x + "." + pos.z + ".mcc");
    }

    /** The first run of {@code count} free sectors. */
    private int allocate(int count) {
        int start = used.nextClearBit(2);
        for (int end = used.nextSetBit(start); end >= 0 && end - start < count; end = used.nextSetBit(start)) {
            start = used.nextClearBit(end);
        }
        return start;
    }

    private ByteBuffer readFully(long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        int read = 0;
        while (buffer.hasRemaining() && read >= 0) {
            read = file.read(buffer, position + buffer.position());
        }
        return buffer.flip();
    }

    private void writeFully(ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            position += file.write(buffer, position);
        }
    }
}
