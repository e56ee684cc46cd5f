/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a.b;

import com.c.a.a.c_2;
import com.c.a.a.d_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLSocketFactory;

/**
 * The SDK's client: a small RTMP publisher. It does the handshake, connect, createStream and
 * publish, sends onMetaData and then FLV audio and video tag bodies as RTMP messages, answers pings
 * and acknowledgements, and reports events through c_2.
 */
public class b_2 {
    private static final int OUT_CHUNK_SIZE = 4096;
    private static final int REPLY_TIMEOUT_MS = 10000;
    private static final int CSID_CONTROL = 2;
    private static final int CSID_COMMAND = 3;
    private static final int CSID_AUDIO = 4;
    private static final int CSID_STREAM = 5;
    private static final int CSID_VIDEO = 6;

    private final c_2 handler;
    private volatile com.c.a.a.b_2.a_2 metadata;
    private volatile Session current;
    private volatile long lastSendTime;

    public b_2(c_2 handler) {
        this.handler = handler;
    }

    /** Sets the onMetaData values sent once publishing starts. */
    public void a(com.c.a.a.b_2.a_2 metadata) {
        this.metadata = metadata;
    }

    /** Wall-clock time in ms of the last frame sent, 0 before any. */
    public long a() {
        return lastSendTime;
    }

    /** Connects and starts publishing; blocks until publishing or failed. */
    public void a(d_2 url) {
        Session old = current;
        if (old != null) {
            old.close();
        }
        Session session = new Session();
        current = session;
        listener().a();
        try {
            session.open(url);
        } catch (Exception e) {
            session.close();
            if (current == session) {
                current = null;
                listener().a(e);
            }
        }
    }

    /** Closes the connection; unpublishes first when publishing. */
    public void b() {
        Session session = current;
        current = null;
        if (session != null) {
            session.close();
        }
        listener().c();
    }

    /** Sends one FLV audio tag body. */
    public void a(byte[] data, int length, int dts) {
        send(8, CSID_AUDIO, data, length, dts);
    }

    /** Sends one FLV video tag body. */
    public void b(byte[] data, int length, int dts) {
        send(9, CSID_VIDEO, data, length, dts);
    }

    private void send(int type, int csid, byte[] data, int length, int dts) {
        Session session = current;
        if (session == null || !session.publishing) {
            return;
        }
        try {
            session.writeMessage(csid, type, session.streamId, Math.max(0, dts), data, length);
            lastSendTime = System.currentTimeMillis();
            session.countSent(type == 9, length);
        } catch (IOException e) {
            session.close();
            if (current == session) {
                current = null;
                listener().a(e);
            }
        }
    }

    private c_2.a_2 listener() {
        return handler.a();
    }

    private final class Session {
        private Socket socket;
        private DataInputStream in;
        private OutputStream out;
        private final Object writeLock = new Object();
        private final Object replyLock = new Object();
        private final Map<Integer, List<Object>> replies = new HashMap<>();
        private final Map<Integer, ChunkState> chunks = new HashMap<>();
        private String publishStatus;
        private IOException readError;
        private volatile boolean closed;
        private volatile boolean publishing;
        private int streamId;
        private String streamName = "";
        private int transactionId;
        private int inChunkSize = 128;
        private long windowAckSize;
        private long bytesRead;
        private long lastAck;
        private long statStart;
        private int statFrames;
        private long statBytes;
        private boolean firstVideoSent;

        void open(d_2 url) throws IOException {
            if (url == null || url.d == null || url.e == null || url.e.isEmpty()) {
                throw new IllegalArgumentException("Not an RTMP URL: " + url);
            }
            streamName = url.e;
            socket = url.g ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            socket.connect(new InetSocketAddress(url.d, url.c), REPLY_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            handshake();
            startReader();

            byte[] size = {0, 0, (byte) (OUT_CHUNK_SIZE >> 8), (byte) OUT_CHUNK_SIZE};
            writeMessage(CSID_CONTROL, 1, 0, 0, size, size.length);

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("app", url.b);
            params.put("type", "nonprivate");
            params.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            params.put("tcUrl", url.f);
            long sent = System.currentTimeMillis();
            List<Object> reply = call(CSID_COMMAND, 0, "connect", params);
            if (!"_result".equals(reply.get(0))) {
                refuse(reply, "NetConnection.Connect.Rejected");
                return;
            }
            listener().c((double) (System.currentTimeMillis() - sent));
            listener().a("NetConnection.Connect.Success");

            command(CSID_COMMAND, 0, "releaseStream", ++transactionId, null, url.e);
            command(CSID_COMMAND, 0, "FCPublish", ++transactionId, null, url.e);
            reply = call(CSID_COMMAND, 0, "createStream", null);
            if (!"_result".equals(reply.get(0)) || reply.size() < 4 || !(reply.get(3) instanceof Number)) {
                refuse(reply, "NetStream.Create.Failed");
                return;
            }
            streamId = ((Number) reply.get(3)).intValue();

            synchronized (replyLock) {
                publishStatus = null;
            }
            command(CSID_STREAM, streamId, "publish", ++transactionId, null, url.e, "live");
            String status = awaitPublishStatus();
            if (!"NetStream.Publish.Start".equals(status)) {
                closeQuietly();
                if (current == this) {
                    current = null;
                    listener().c(status);
                }
                return;
            }
            sendMetadata();
            statStart = System.currentTimeMillis();
            publishing = true;
            listener().b(status);
        }

        private void refuse(List<Object> reply, String fallback) {
            String code = fallback;
            for (Object value : reply) {
                if (value instanceof Map && ((Map<?, ?>) value).get("code") != null) {
                    code = String.valueOf(((Map<?, ?>) value).get("code"));
                }
            }
            closeQuietly();
            if (current == this) {
                current = null;
                listener().c(code);
            }
        }

        private void handshake() throws IOException {
            byte[] c1 = new byte[1536];
            new Random().nextBytes(c1);
            for (int i = 0; i < 8; i++) {
                c1[i] = 0;
            }
            out.write(3);
            out.write(c1);
            out.flush();
            int version = in.readUnsignedByte();
            if (version != 3) {
                throw new IOException("Unsupported RTMP version " + version);
            }
            byte[] s1 = new byte[1536];
            in.readFully(s1);
            out.write(s1);
            out.flush();
            byte[] s2 = new byte[1536];
            in.readFully(s2);
        }

        private void startReader() {
            Thread reader = new Thread(() -> {
                try {
                    while (!closed) {
                        readChunk();
                    }
                } catch (IOException e) {
                    onReadFailed(e);
                }
            }, "RtmpReader");
            reader.setDaemon(true);
            reader.start();
        }

        private void onReadFailed(IOException e) {
            synchronized (replyLock) {
                readError = e;
                replyLock.notifyAll();
            }
            if (closed) {
                return;
            }
            boolean wasPublishing = publishing;
            closeQuietly();
            if (wasPublishing && current == this) {
                current = null;
                listener().b();
            }
        }

        private List<Object> call(int csid, int msid, String name, Object params) throws IOException {
            int txn = ++transactionId;
            command(csid, msid, name, txn, params);
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            synchronized (replyLock) {
                while (!replies.containsKey(txn)) {
                    checkAlive(deadline, name);
                    waitReply(deadline);
                }
                return replies.remove(txn);
            }
        }

        private String awaitPublishStatus() throws IOException {
            long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            synchronized (replyLock) {
                while (publishStatus == null) {
                    checkAlive(deadline, "publish");
                    waitReply(deadline);
                }
                return publishStatus;
            }
        }

        private void checkAlive(long deadline, String name) throws IOException {
            if (readError != null) {
                throw readError instanceof EOFException
                        ? new IOException("Server closed the connection during " + name) : readError;
            }
            if (closed) {
                throw new IOException("Closed during " + name);
            }
            if (System.currentTimeMillis() >= deadline) {
                throw new IOException("No reply to " + name);
            }
        }

        private void waitReply(long deadline) throws IOException {
            try {
                replyLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
        }

        private void command(int csid, int msid, String name, Object... args) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Amf0.write(body, name);
            for (Object arg : args) {
                Amf0.write(body, arg);
            }
            byte[] bytes = body.toByteArray();
            com.rtmp.client.core.log.RtmpLog.d("send " + name);
            writeMessage(csid, 20, msid, 0, bytes, bytes.length);
        }

        private void sendMetadata() throws IOException {
            com.c.a.a.b_2.a_2 m = metadata;
            if (m == null) {
                return;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("duration", m.a);
            values.put("fileSize", m.b);
            values.put("width", m.c);
            values.put("height", m.d);
            values.put("videocodecid", m.e);
            values.put("videodatarate", m.f / 1000);
            values.put("framerate", m.g);
            values.put("audiocodecid", m.h);
            values.put("audiodatarate", m.i / 1000);
            values.put("audiosamplerate", m.j);
            values.put("audiosamplesize", m.k);
            values.put("audiochannels", m.l);
            values.put("stereo", m.m);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Amf0.write(body, "@setDataFrame");
            Amf0.write(body, "onMetaData");
            Amf0.writeEcmaArray(body, values);
            byte[] bytes = body.toByteArray();
            writeMessage(CSID_STREAM, 18, streamId, 0, bytes, bytes.length);
        }

        void writeMessage(int csid, int type, int msid, int timestamp, byte[] data, int length)
                throws IOException {
            boolean extended = timestamp >= 0xFFFFFF;
            synchronized (writeLock) {
                out.write(csid);
                write24(extended ? 0xFFFFFF : timestamp);
                write24(length);
                out.write(type);
                out.write(msid);
                out.write(msid >>> 8);
                out.write(msid >>> 16);
                out.write(msid >>> 24);
                if (extended) {
                    write32(timestamp);
                }
                int pos = 0;
                while (true) {
                    int n = Math.min(OUT_CHUNK_SIZE, length - pos);
                    out.write(data, pos, n);
                    pos += n;
                    if (pos >= length) {
                        break;
                    }
                    out.write(0xC0 | csid);
                    if (extended) {
                        write32(timestamp);
                    }
                }
                out.flush();
            }
        }

        private void write24(int v) throws IOException {
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }

        private void write32(int v) throws IOException {
            out.write(v >>> 24);
            write24(v);
        }

        void countSent(boolean video, int length) {
            statBytes += length;
            if (video) {
                statFrames++;
                if (!firstVideoSent) {
                    firstVideoSent = true;
                    listener().d();
                }
            }
            long now = System.currentTimeMillis();
            long elapsed = now - statStart;
            if (elapsed >= 1000) {
                listener().a(statFrames * 1000.0 / elapsed);
                listener().b(statBytes * 8000.0 / elapsed);
                statFrames = 0;
                statBytes = 0;
                statStart = now;
            }
        }

        private void readChunk() throws IOException {
            int first = readByte();
            int fmt = first >>> 6;
            int csid = first & 0x3F;
            if (csid == 0) {
                csid = 64 + readByte();
            } else if (csid == 1) {
                csid = 64 + readByte() + readByte() * 256;
            }
            ChunkState state = chunks.get(csid);
            if (state == null) {
                state = new ChunkState();
                chunks.put(csid, state);
            }
            if (fmt <= 2) {
                long ts = read24();
                if (fmt <= 1) {
                    state.length = (int) read24();
                    state.type = readByte();
                    if (fmt == 0) {
                        state.streamId = readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
                    }
                }
                state.extended = ts == 0xFFFFFF;
                if (state.extended) {
                    ts = read32();
                }
                if (fmt == 0) {
                    state.timestamp = ts;
                    state.delta = 0;
                } else {
                    state.delta = ts;
                    state.timestamp += ts;
                }
            } else {
                if (state.extended) {
                    read32();
                }
                if (state.body == null) {
                    state.timestamp += state.delta;
                }
            }
            if (state.body == null) {
                state.body = new byte[state.length];
                state.filled = 0;
            }
            int n = Math.min(inChunkSize, state.length - state.filled);
            in.readFully(state.body, state.filled, n);
            count(n);
            state.filled += n;
            if (state.filled >= state.length) {
                byte[] body = state.body;
                state.body = null;
                handleMessage(state.type, body);
            }
        }

        private void handleMessage(int type, byte[] body) throws IOException {
            switch (type) {
                case 1:
                    inChunkSize = readInt(body, 0) & 0x7FFFFFFF;
                    break;
                case 2:
                    ChunkState aborted = chunks.get(readInt(body, 0));
                    if (aborted != null) {
                        aborted.body = null;
                    }
                    break;
                case 4:
                    if (body.length >= 6 && body[1] == 6) {
                        byte[] pong = body.clone();
                        pong[1] = 7;
                        writeMessage(CSID_CONTROL, 4, 0, 0, pong, pong.length);
                    }
                    break;
                case 5:
                    windowAckSize = readInt(body, 0) & 0xFFFFFFFFL;
                    break;
                case 17:
                case 20:
                    byte[] amf = type == 17 && body.length > 0
                            ? java.util.Arrays.copyOfRange(body, 1, body.length) : body;
                    handleCommand(Amf0.readAll(amf));
                    break;
                default:
                    break;
            }
        }

        private void handleCommand(List<Object> values) {
            if (values.isEmpty()) {
                return;
            }
            Object name = values.get(0);
            com.rtmp.client.core.log.RtmpLog.d("receive " + values);
            if (("_result".equals(name) || "_error".equals(name)) && values.size() > 1
                    && values.get(1) instanceof Number) {
                synchronized (replyLock) {
                    replies.put(((Number) values.get(1)).intValue(), values);
                    replyLock.notifyAll();
                }
            } else if ("onStatus".equals(name)) {
                Map<?, ?> info = null;
                for (Object value : values) {
                    if (value instanceof Map) {
                        info = (Map<?, ?>) value;
                    }
                }
                String code = info == null ? "" : String.valueOf(info.get("code"));
                String level = info == null ? "" : String.valueOf(info.get("level"));
                if (!publishing) {
                    if (code.startsWith("NetStream.Publish.") || "error".equals(level)) {
                        synchronized (replyLock) {
                            publishStatus = code;
                            replyLock.notifyAll();
                        }
                    }
                } else if ("error".equals(level) || code.endsWith(".Unpublish.Success")
                        || code.contains("Closed")) {
                    Object description = info.get("description");
                    listener().d(description == null ? code : code + ": " + description);
                }
            }
        }

        private void count(int n) throws IOException {
            bytesRead += n;
            if (windowAckSize > 0 && bytesRead - lastAck >= windowAckSize) {
                lastAck = bytesRead;
                byte[] ack = new byte[4];
                int v = (int) bytesRead;
                ack[0] = (byte) (v >>> 24);
                ack[1] = (byte) (v >>> 16);
                ack[2] = (byte) (v >>> 8);
                ack[3] = (byte) v;
                writeMessage(CSID_CONTROL, 3, 0, 0, ack, ack.length);
            }
        }

        private int readByte() throws IOException {
            int b = in.readUnsignedByte();
            count(1);
            return b;
        }

        private long read24() throws IOException {
            return ((long) readByte() << 16) | (readByte() << 8) | readByte();
        }

        private long read32() throws IOException {
            return (read24() << 8) | readByte();
        }

        private int readInt(byte[] b, int off) {
            return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
        }

        void close() {
            if (closed) {
                return;
            }
            if (publishing) {
                try {
                    command(CSID_COMMAND, 0, "FCUnpublish", ++transactionId, null, streamName);
                    command(CSID_COMMAND, 0, "deleteStream", ++transactionId, null, (double) streamId);
                } catch (IOException ignored) {
                }
            }
            closeQuietly();
        }

        private void closeQuietly() {
            closed = true;
            publishing = false;
            synchronized (replyLock) {
                replyLock.notifyAll();
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static final class ChunkState {
        long timestamp;
        long delta;
        int length;
        int type;
        int streamId;
        boolean extended;
        byte[] body;
        int filled;
    }
}
