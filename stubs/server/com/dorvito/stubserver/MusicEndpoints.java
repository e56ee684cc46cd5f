package com.dorvito.stubserver;

import java.io.OutputStream;

/**
 * Stand-in for the host of the online music files (not the real service): GET /music/&lt;name&gt; serves
 * the bytes stored under state "music:" + name, from the offset of a "Range: bytes=N-" header (206 with
 * Content-Range), as the app's resumable download asks; 404 when none is stored. The online music list
 * itself is a data pipe (DataPipeEndpoints) whose links point here.
 */
public class MusicEndpoints {

    public static void register(StubServer s) {
        s.on("GET /music/*", ex -> {
            byte[] data = (byte[]) s.state.get("music:" + ex.getRequestURI().getPath().substring("/music/".length()));
            if (data == null) {
                StubServer.reply(ex, 404, "");
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range == null || !range.startsWith("bytes=") ? 0
                    : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (from > 0) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, from, data.length - from);
            }
        });
    }
}
