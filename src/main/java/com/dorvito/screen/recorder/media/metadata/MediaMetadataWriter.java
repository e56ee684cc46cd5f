package com.dorvito.screen.recorder.media.metadata;

import com.dorvito.screen.recorder.media.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The app's own facts about a video (how it was recorded, its original name, frame rate and the
 * sizes tried when repairing it), kept inside the MP4 file: a 'free' box appended at its end, so
 * players ignore it and it can be read even from a file whose moov is missing.
 */
public class MediaMetadataWriter {
    private static final byte[] MAGIC = "DURECMD1".getBytes(StandardCharsets.US_ASCII);
    private static final int TRAILER = 4 + 8;

    private int type = -1;
    private long modifiedTime = -1;
    private String fileName;
    private int frameRate = -1;
    private Size firstSize;
    private Size lastSize;

    /** How the video was recorded (the record mode; 1 is the basic mode). */
    public void setRecordMode(int mode) {
        type = mode;
    }

    public int getType() {
        return type;
    }

    public void setModifiedTime(long time) {
        modifiedTime = time;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String name) {
        fileName = name;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public Size getFirstSize() {
        return firstSize;
    }

    public void setFirstSize(int width, int height) {
        firstSize = new Size(width, height);
    }

    public Size getLastSize() {
        return lastSize;
    }

    public void setLastSize(int width, int height) {
        lastSize = new Size(width, height);
    }

    /**
     * The metadata stored in file; empty when it has none. Throws when the file cannot be read.
     */
    public static MediaMetadataWriter read(File file) throws IOException {
        MediaMetadataWriter data = new MediaMetadataWriter();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] payload = readPayload(raf);
            if (payload != null) {
                data.merge(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            }
        } catch (JSONException e) {
            throw new IOException("bad metadata in " + file, e);
        }
        return data;
    }

    /**
     * Stores data in file, in place of any metadata it had. With replace false, the values data
     * leaves unset keep what the file had.
     */
    public static void write(File file, MediaMetadataWriter data, boolean replace) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            MediaMetadataWriter merged = new MediaMetadataWriter();
            long boxStart = raf.length();
            byte[] old = readPayload(raf);
            if (old != null) {
                boxStart = raf.length() - TRAILER - old.length - 8;
                if (!replace) {
                    merged.merge(new JSONObject(new String(old, StandardCharsets.UTF_8)));
                }
            }
            merged.merge(data.toJson());
            byte[] payload = merged.toJson().toString().getBytes(StandardCharsets.UTF_8);
            raf.setLength(boxStart);
            raf.seek(boxStart);
            raf.writeInt(8 + payload.length + TRAILER);
            raf.write("free".getBytes(StandardCharsets.US_ASCII));
            raf.write(payload);
            raf.writeInt(payload.length);
            raf.write(MAGIC);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Copies the metadata of the video at from onto the video at to; false when it fails. */
    public static boolean copyMetadata(String from, String to) {
        try {
            write(new File(to), read(new File(from)), false);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] readPayload(RandomAccessFile raf) throws IOException {
        long length = raf.length();
        if (length < TRAILER + 8) {
            return null;
        }
        raf.seek(length - TRAILER);
        int payloadLength = raf.readInt();
        byte[] magic = new byte[MAGIC.length];
        raf.readFully(magic);
        if (!Arrays.equals(magic, MAGIC) || payloadLength < 0 || payloadLength > length - TRAILER - 8) {
            return null;
        }
        byte[] payload = new byte[payloadLength];
        raf.seek(length - TRAILER - payloadLength);
        raf.readFully(payload);
        return payload;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (type != -1) json.put("type", type);
        if (modifiedTime != -1) json.put("modified", modifiedTime);
        if (fileName != null) json.put("name", fileName);
        if (frameRate != -1) json.put("fps", frameRate);
        if (firstSize != null) json.put("first", firstSize.getWidth() + "x" + firstSize.getHeight());
        if (lastSize != null) json.put("last", lastSize.getWidth() + "x" + lastSize.getHeight());
        return json;
    }

    private void merge(JSONObject json) {
        type = json.optInt("type", type);
        modifiedTime = json.optLong("modified", modifiedTime);
        if (json.has("name")) {
            fileName = json.optString("name");
        }
        frameRate = json.optInt("fps", frameRate);
        Size s = parseSize(json.optString("first", null));
        if (s != null) firstSize = s;
        s = parseSize(json.optString("last", null));
        if (s != null) lastSize = s;
    }

    private static Size parseSize(String value) {
        if (value == null) {
            return null;
        }
        String[] p = value.split("x");
        try {
            return p.length == 2 ? new Size(Integer.parseInt(p[0]), Integer.parseInt(p[1])) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
