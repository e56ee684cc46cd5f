/*
 * The first handler in the chain. It logs the request URI, every header and every parameter, then
 * returns null so the request always passes to the next handler.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import com.dorvito.screen.recorder.utils.Logger;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;
import java.util.Set;

public class LogPlugin implements RequestHandler {
    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String url) {
        if (url != null) {
            Logger.info("LogPlugin", "uri:" + url);
        }
        // Each map is logged only when present, with keys in the map's own iteration order.
        if (headers != null) {
            Set<String> keys = headers.keySet();
            Logger.info("LogPlugin", "====headers====");
            for (String key : keys) {
                Logger.info("LogPlugin", key + ':' + headers.get(key));
            }
        }
        if (parms != null) {
            Set<String> keys = parms.keySet();
            Logger.info("LogPlugin", "====parms====");
            for (String key : keys) {
                Logger.info("LogPlugin", key + ':' + parms.get(key));
            }
        }
        return null;
    }
}
