/*
 * Converts four-character MP4 box type names to and from the 32-bit integers used to compare box
 * headers; for example, fourcc("ftyp") is 0x66747970.
 */
package com.dorvito.screen.recorder.media.container.box;

/**
 * MP4 box (atom) types as the big-endian int of their four characters.
 */
public final class Box {

    public static final class Type {
        public static final int FTYP = fourcc("ftyp");
        public static final int MDAT = fourcc("mdat");

        private Type() {
        }

        public static int fourcc(String name) {
            return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
        }

        /** The four characters of type, with '?' for bytes that are not printable. */
        public static String toName(int type) {
            char[] c = new char[4];
            for (int i = 0; i < 4; i++) {
                int b = (type >>> (24 - 8 * i)) & 0xff;
                // Only bytes 0x20 to 0x7e are kept, so toName(fourcc("ftyp")) gives back "ftyp",
                // while other bytes show as '?'.
                c[i] = b >= 0x20 && b < 0x7f ? (char) b : '?';
            }
            return new String(c);
        }
    }

    private Box() {
    }
}
