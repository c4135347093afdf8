package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Collects one chunk's compressed NBT behind a region-file frame header: a 4-byte
 * big-endian length, then the compression id. {@link #frame()} patches the length.
 */
final class FramedChunkBuffer extends ByteArrayOutputStream {
    FramedChunkBuffer(int compressionId) {
        super(8192);
        // Room for the length, which frame() patches in.
        write(0);
        write(0);
        write(0);
        write(0);
        write(compressionId);
    }

    /** The frame: length (of everything after it), compression id, data; positioned at 0. */
    ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.wrap(buf, 0, count);
        // The length counts the compression id and the data, but not these four bytes.
        frame.putInt(0, count - 4);
        return frame;
    }
}
