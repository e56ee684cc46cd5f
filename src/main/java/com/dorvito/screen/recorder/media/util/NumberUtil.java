/*
 * Static helpers that write ints and longs into a byte array and read an int from one, most
 * significant byte first, plus gcd and lcm for ints.
 */
package com.dorvito.screen.recorder.media.util;

public class NumberUtil {

    public static int readInt(byte[] data) {
        if (data.length < 4) {
            throw new IllegalArgumentException("data.length < 4");
        }
        // Masking with 0xFF stops sign extension. For example, bytes 0x00 0x00 0x01 0x02 give 258.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static void writeInt(int i, byte[] data, int relativePosition) {
        if (data.length - relativePosition < 4) {
            throw new IllegalArgumentException("data.length < 4");
        }
        data[relativePosition] = (byte) ((i >>> 24) & 0xFF);
        data[relativePosition + 1] = (byte) ((i >>> 16) & 0xFF);
        data[relativePosition + 2] = (byte) ((i >>> 8) & 0xFF);
        data[relativePosition + 3] = (byte) (i & 0xFF);
    }

    public static void writeLong(long l, byte[] data, int relativePosition) {
        if (data.length - relativePosition < 8) {
            throw new IllegalArgumentException("data.length < 8");
        }
        data[relativePosition] = (byte) ((l >>> 56) & 0xFF);
        data[relativePosition + 1] = (byte) ((l >>> 48) & 0xFF);
        data[relativePosition + 2] = (byte) ((l >>> 40) & 0xFF);
        data[relativePosition + 3] = (byte) ((l >>> 32) & 0xFF);
        data[relativePosition + 4] = (byte) ((l >>> 24) & 0xFF);
        data[relativePosition + 5] = (byte) ((l >>> 16) & 0xFF);
        data[relativePosition + 6] = (byte) ((l >>> 8) & 0xFF);
        data[relativePosition + 7] = (byte) ((l >>> 0) & 0xFF);
    }

    public static int gcd(int p, int q) {
        // Euclid's algorithm by recursion: gcd(12, 18) goes to gcd(18, 12), then gcd(12, 6), then
        // gcd(6, 0), which is 6.
        return ((q == 0) ? p : gcd(q, p % q));
    }

    public static int lcm(int p, int q) {
        // Dividing before multiplying keeps the intermediate value smaller: lcm(4, 6) = (4 / 2) *
        // 6 = 12.
        return (p / gcd(p, q)) * q;
    }

    public static int lcmAll(Integer[] intArray) {
        // An empty array throws ArrayIndexOutOfBoundsException here. A single element is returned
        // unchanged.
        int result = intArray[0];
        for (int i = 1; i < intArray.length; i++) {
            result = lcm(result, intArray[i]);
        }
        return result;
    }
}
