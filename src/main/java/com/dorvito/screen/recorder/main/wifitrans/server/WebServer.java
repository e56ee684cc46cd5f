/*
 * A NanoHTTPD server that answers each request by asking its handlers in the order they were added
 * and returning the first non-null response. Every handler gets the session's headers, parameters
 * and URI, so one chain can mix steps that only have side effects with steps that serve content.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServer extends NanoHTTPD {
    private List<RequestHandler> plugins;

    public WebServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        Map<String, String> parms = session.getParms();
        String url = session.getUri();
        Response response = null;
        // Once one handler answers, later handlers are not consulted. If none answers, null is
        // returned to NanoHTTPD.
        for (RequestHandler plugin : plugins) {
            response = plugin.serve(headers, parms, session, url);
            if (response != null) {
                break;
            }
        }
        return response;
    }

    public void addPlugin(RequestHandler plugin) {
        if (plugin == null) {
            return;
        }
        // The list is created on the first add, and null handlers are ignored.
        if (plugins == null) {
            plugins = new ArrayList<>();
        }
        plugins.add(plugin);
    }
}
