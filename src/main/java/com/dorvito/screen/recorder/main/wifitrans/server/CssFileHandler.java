/*
 * Serves requests ending in ".css" from the handler's root directory as text/css. Every other URL
 * is left to later handlers.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.util.Map;

public class CssFileHandler extends FileHandler {
    public CssFileHandler(String rootDir) {
        super(rootDir);
    }

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String url) {
        if (!url.endsWith(".css")) {
            return null;
        }
        // Unlike FileHandler.serve, no Content-Disposition header is added, so browsers render the
        // stylesheet inline.
        File file = new File(rootDir, url);
        return serveFile(url, headers, file, "text/css");
    }
}
