package com.dorvito.screen.recorder.main.wifitrans.server;

import org.b.a.a.c.c_2;

import java.io.File;
import java.util.Map;

public class JsFileHandler extends FileHandler {

    public JsFileHandler(String rootDir) {
        super(rootDir);
    }

    @Override
    public c_2 serve(Map<String, String> headers, Map<String, String> parms, org.b.a.a.c_2 session, String url) {
        if (!url.endsWith(".js")) {
            return null;
        }

        File file = new File(rootDir, url);

        return serveFile(url, headers, file, "text/javascript");
    }
}
