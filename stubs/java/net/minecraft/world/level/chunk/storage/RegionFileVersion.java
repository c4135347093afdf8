package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for Minecraft 1.21.1's {@code RegionFileVersion}: a region file's chunk compression, by its documented
 * id (1 gzip, 2 zlib, 3 none). Plain; written from Ultra Fast Pregen's calls.
 */
public final class RegionFileVersion {
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2);
    private static final RegionFileVersion[] BY_ID = {new RegionFileVersion(1), VERSION_DEFLATE, new RegionFileVersion(3)};

    private final int id;

    private RegionFileVersion(int id) {
        this.id = id;
    }

    /** The compression with this id, or null if there is none. */
    public static RegionFileVersion fromId(int id) {
        // Id 4, LZ4, gives null here; Minecraft 1.21.1 also reads and writes LZ4.
        return id >= 1 && id <= BY_ID.length ? BY_ID[id - 1] : null;
    }

    public int getId() {
        return id;
    }

    public InputStream wrap(InputStream in) throws IOException {
        return switch (id) {
            case 1 -> new GZIPInputStream(in);
            case 2 -> new InflaterInputStream(in);
            default -> in;
        };
    }

    public OutputStream wrap(OutputStream out) throws IOException {
        return switch (id) {
            case 1 -> new GZIPOutputStream(out);
            case 2 -> new DeflaterOutputStream(out);
            default -> out;
        };
    }
}
