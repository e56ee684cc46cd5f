/* Stand-in RTMP ingest server for tests (not a real streaming service). */
package com.dorvito.stubserver;

import com.c.a.a.b.Amf0;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in RTMP ingest server (not a real streaming service; the RTMP servers, YouTube's and
 * Twitch's ingests and the multicast relay can't be had in a test): listens on 127.0.0.1, does the
 * RTMP handshake, answers connect, createStream and publish, and keeps every FLV audio and video tag
 * and the onMetaData it receives, so a test can read back what the app streamed.
 */
public class RtmpServer {

    /** One received FLV tag: type 8 audio or 9 video, its timestamp and its body. */
    public static class Tag {
        public final int type;
        public final int timestamp;
        public final byte[] data;

        Tag(int type, int timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /** Tags of every published stream, in the order received. */
    public final List<Tag> tags = Collections.synchronizedList(new ArrayList<Tag>());
    /** "app/stream" of every publish, in order. */
    public final List<String> published = Collections.synchronizedList(new ArrayList<String>());
    /** Names of every command received (connect, createStream, publish, deleteStream...). */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** The last onMetaData values. */
    public volatile Map<String, Object> metadata;

    private ServerSocket serverSocket;

    public static RtmpServer start() throws IOException {
        RtmpServer s = new RtmpServer();
        s.serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(s::acceptLoop, "RtmpServer");
        accept.setDaemon(true);
        accept.start();
        return s;
    }

    /** rtmp://127.0.0.1:port/app */
    public String url(String app) {
        return "rtmp://127.0.0.1:" + serverSocket.getLocalPort() + "/" + app;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** Waits until at least count tags have arrived or the timeout passes; returns the count. */
    public int awaitTags(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (tags.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return tags.size();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "RtmpServerConnection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            new Connection(s).run();
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private final class Connection {
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, int[]> headers = new HashMap<>(); // csid -> {timestamp, length, type, msid, delta}
        private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
        private int inChunkSize = 128;
        private String app = "";

        Connection(Socket socket) throws IOException {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        void run() throws IOException {
            // A C0 that asks for any version other than 3 closes the connection here, while the
            // RTMP spec has a server that does not recognize the requested version answer with 3
            // and leave it to the client to go on or give up.
            if (in.readUnsignedByte() != 3) {
                return;
            }
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            out.write(3);
            // S1 goes out as all zeros, where the RTMP spec fills its last 1528 bytes with random
            // data, and the C2 read below is thrown away without being compared with S1.
            out.write(new byte[1536]);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            while (true) {
                readChunk();
            }
        }

        private void readChunk() throws IOException {
            int first = in.readUnsignedByte();
            int fmt = first >>> 6;
            int csid = first & 0x3F;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
            }
            int[] h = headers.get(csid);
            if (h == null) {
                h = new int[5];
                headers.put(csid, h);
            }
            ByteArrayOutputStream body = partial.get(csid);
            if (fmt < 3) {
                int ts = read24();
                if (fmt < 2) {
                    h[1] = read24();
                    h[2] = in.readUnsignedByte();
                    if (fmt == 0) {
                        h[3] = Integer.reverseBytes(in.readInt());
                    }
                }
                if (ts == 0xFFFFFF) {
                    ts = in.readInt();
                }
                h[4] = fmt == 0 ? 0 : ts;
                h[0] = fmt == 0 ? ts : h[0] + ts;
            } else if (body == null) {
                h[0] += h[4];
            }
            if (body == null) {
                body = new ByteArrayOutputStream();
                partial.put(csid, body);
            }
            byte[] buf = new byte[Math.min(inChunkSize, h[1] - body.size())];
            in.readFully(buf);
            body.write(buf, 0, buf.length);
            if (body.size() >= h[1]) {
                partial.remove(csid);
                onMessage(h[2], h[3], h[0], body.toByteArray());
            }
        }

        private void onMessage(int type, int msid, int timestamp, byte[] body) throws IOException {
            // Only message types 1, 8, 9, 18 and 20 are acted on; abort (2), user control (4),
            // window acknowledgement size (5), set peer bandwidth (6) and the AMF3 data and
            // command messages (15, 17) are dropped without effect.
            if (type == 1) {
                inChunkSize = new DataInputStream(new ByteArrayInputStream(body)).readInt() & 0x7FFFFFFF;
            } else if (type == 8 || type == 9) {
                tags.add(new Tag(type, timestamp, body));
            } else if (type == 18) {
                List<Object> values = Amf0.readAll(body);
                if (values.size() > 2 && values.get(2) instanceof Map) {
                    metadata = (Map<String, Object>) values.get(2);
                }
            } else if (type == 20) {
                onCommand(msid, Amf0.readAll(body));
            }
        }

        private void onCommand(int msid, List<Object> v) throws IOException {
            String name = String.valueOf(v.get(0));
            Object txn = v.size() > 1 ? v.get(1) : 0.0;
            // Commands other than connect, createStream and publish are only recorded here and
            // never answered.
            commands.add(name);
            if ("connect".equals(name)) {
                Object params = v.size() > 2 ? v.get(2) : null;
                if (params instanceof Map && ((Map<?, ?>) params).get("app") != null) {
                    app = String.valueOf(((Map<?, ?>) params).get("app"));
                }
                // No set peer bandwidth message or StreamBegin user control event follows, though
                // the RTMP spec's connect sequence has the server send both ahead of the _result.
                send(2, 5, 0, new byte[]{0, 0x26, 0x25, (byte) 0xA0}); // window ack size 2500000
                send(3, 20, 0, amf("_result", txn, map("fmsVer", "FMS/3,0,1,123", "capabilities", 31.0),
                        map("level", "status", "code", "NetConnection.Connect.Success",
                                "description", "Connection succeeded.", "objectEncoding", 0.0)));
            } else if ("createStream".equals(name)) {
                send(3, 20, 0, amf("_result", txn, null, 1.0));
            } else if ("publish".equals(name)) {
                String stream = v.size() > 3 ? String.valueOf(v.get(3)) : "";
                published.add(app + "/" + stream);
                send(5, 20, msid, amf("onStatus", 0.0, null, map("level", "status",
                        "code", "NetStream.Publish.Start", "description", stream + " is now published.")));
            }
        }

        private void send(int csid, int type, int msid, byte[] body) throws IOException {
            out.write(csid);
            write24(0);
            write24(body.length);
            out.write(type);
            out.write(msid);
            out.write(msid >>> 8);
            out.write(msid >>> 16);
            out.write(msid >>> 24);
            for (int pos = 0; pos < body.length; pos += 128) {
                if (pos > 0) {
                    out.write(0xC0 | csid);
                }
                out.write(body, pos, Math.min(128, body.length - pos));
            }
            out.flush();
        }

        private int read24() throws IOException {
            return in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
        }

        private void write24(int v) throws IOException {
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static byte[] amf(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object v : values) {
            Amf0.write(out, v);
        }
        return out.toByteArray();
    }
}
