package com.dorvito.screen.recorder.main.wifitrans.server;

import org.b.a.a.c.c_2;
import org.b.a.a.d_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebServer extends d_2 {
    private List<RequestHandler> plugins;

    public WebServer(String host, int port) {
        super(host, port);
    }

    @Override
    public c_2 a(org.b.a.a.c_2 session) {
        Map<String, String> headers = session.b();
        Map<String, String> parms = session.d();
        String url = session.f();
        c_2 response = null;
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
        if (plugins == null) {
            plugins = new ArrayList<>();
        }
        plugins.add(plugin);
    }
}
