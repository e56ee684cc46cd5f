/* Stand-in for the host of the online music files. */
package com.dorvito.stubserver;

/**
 * Stand-in for the host of the online music files (not the real service): GET /music/&lt;name&gt; serves
 * the bytes stored under state "music:" + name, from the offset of a "Range: bytes=N-" header
 * (BackendEndpoints.serveFile), as the app's resumable download asks; 404 when none is stored. The
 * online music list itself is a data pipe (DataPipeEndpoints) whose links point here.
 */
public class MusicEndpoints {

    public static void register(StubServer s) {
        s.on("GET /music/*", ex -> BackendEndpoints.serveFile(s, ex,
                "music:" + ex.getRequestURI().getPath().substring("/music/".length())));
    }
}
