/*
 * Decodes big-endian integers from a fixed-size buffer that callers fill through the public data
 * array, advancing a cursor by each read's width; reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.dorvito.screen.recorder.media.container.box;

/**
 * Reads big-endian numbers from a byte array at a moving position.
 */
public class ByteReader {
    public final byte[] data;
    private int position;

    public ByteReader(int size) {
        data = new byte[size];
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int readInt() {
        int v = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16)
                | ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
        position += 4;
        return v;
    }

    public long readUnsignedInt() {
        // Masks to 32 bits, so bytes ff ff ff fe give 4294967294 rather than -2.
        return readInt() & 0xffffffffL;
    }

    public long readLong() {
        // Both halves are read unsigned so a set top bit in the low half cannot spill into the
        // high half.
        long high = readUnsignedInt();
        return (high << 32) | readUnsignedInt();
    }
}
