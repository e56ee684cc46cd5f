/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a.b;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF0 encoding and decoding for the RTMP client (and the test's RtmpServer): numbers, booleans,
 * strings, objects, ECMA arrays, strict arrays, null and undefined.
 */
public final class Amf0 {
    private Amf0() {
    }

    public static void write(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(0x05);
        } else if (value instanceof Number) {
            out.write(0x00);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            for (int i = 7; i >= 0; i--) {
                out.write((int) (bits >>> (i * 8)));
            }
        } else if (value instanceof Boolean) {
            out.write(0x01);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
            if (b.length > 0xFFFF) {
                out.write(0x0C);
                writeInt(out, b.length);
            } else {
                out.write(0x02);
                out.write(b.length >> 8);
                out.write(b.length);
            }
            out.write(b, 0, b.length);
        } else if (value instanceof Map) {
            out.write(0x03);
            writeProperties(out, (Map<?, ?>) value);
        } else {
            throw new IllegalArgumentException("No AMF0 type for " + value.getClass());
        }
    }

    /** An ECMA array, as onMetaData is sent. */
    static void writeEcmaArray(ByteArrayOutputStream out, Map<?, ?> map) {
        out.write(0x08);
        writeInt(out, map.size());
        writeProperties(out, map);
    }

    private static void writeProperties(ByteArrayOutputStream out, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            byte[] key = String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8);
            out.write(key.length >> 8);
            out.write(key.length);
            out.write(key, 0, key.length);
            write(out, e.getValue());
        }
        out.write(0);
        out.write(0);
        out.write(0x09);
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** Reads every value in the body. */
    public static List<Object> readAll(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        List<Object> values = new ArrayList<>();
        while (in.available() > 0) {
            values.add(read(in));
        }
        return values;
    }

    static Object read(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0x00:
                return in.readDouble();
            case 0x01:
                return in.readUnsignedByte() != 0;
            case 0x02:
                return readUtf(in, in.readUnsignedShort());
            case 0x0C:
                return readUtf(in, in.readInt());
            case 0x03:
                return readProperties(in);
            case 0x08:
                in.readInt();
                return readProperties(in);
            case 0x0A: {
                int n = in.readInt();
                List<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case 0x05:
            case 0x06:
                return null;
            case 0x0B: {
                double time = in.readDouble();
                in.readShort();
                return time;
            }
            default:
                throw new IOException("Unsupported AMF0 type " + type);
        }
    }

    private static Map<String, Object> readProperties(DataInputStream in) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        while (true) {
            String key = readUtf(in, in.readUnsignedShort());
            if (key.isEmpty()) {
                int end = in.readUnsignedByte();
                if (end == 0x09) {
                    return map;
                }
                throw new IOException("Bad AMF0 object end " + end);
            }
            map.put(key, read(in));
        }
    }

    private static String readUtf(DataInputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
