/* Stand-in for the notify SDK's data-pipe server. */
package com.dorvito.stubserver;

/**
 * Stand-in for the notify SDK's server (not the real service): GET /get?pkg=&env=&key= answers the
 * data pipe named by key with the body stored under state "pipe:" + key, or 404 when none is.
 */
public class DataPipeEndpoints {

    public static void register(StubServer s) {
        s.on("GET /get", ex -> {
            Object body = s.state.get("pipe:" + StubServer.params(ex).get("key"));
            StubServer.reply(ex, body == null ? 404 : 200, body == null ? "" : body.toString());
        });
    }
}
