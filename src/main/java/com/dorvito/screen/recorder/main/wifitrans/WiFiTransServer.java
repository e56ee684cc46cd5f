/*
 * Holds one NanoHTTPD-based WebServer for the whole process and builds its handler chain: logging,
 * asset copying, reports, CSS and JS from the asset root, one FileHandler per listed root dir,
 * then the transfer home page. start does nothing while a server is held. A failed bind is retried
 * up to three more times on a randomly raised port. stop drops the server, so getHost and getPort
 * fall back to "" and 0 until the next start.
 */
package com.dorvito.screen.recorder.main.wifitrans;

import appstacks.message.R;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;
import com.dorvito.screen.recorder.main.wifitrans.server.AssetsPlugin;
import com.dorvito.screen.recorder.main.wifitrans.server.CssFileHandler;
import com.dorvito.screen.recorder.main.wifitrans.server.FileHandler;
import com.dorvito.screen.recorder.main.wifitrans.server.JsFileHandler;
import com.dorvito.screen.recorder.main.wifitrans.server.LogPlugin;
import com.dorvito.screen.recorder.main.wifitrans.server.ReportRequestHandler;
import com.dorvito.screen.recorder.main.wifitrans.server.TransferHomeHandler;
import com.dorvito.screen.recorder.main.wifitrans.server.WebServer;
import com.dorvito.screen.recorder.report.Analytics;
import com.dorvito.screen.recorder.ui.ToastUtils;

import java.io.IOException;
import java.util.List;

public class WiFiTransServer {
    private WebServer server;
    private static WiFiTransServer instance;

    /**
     * Created lazily under the class lock, so concurrent callers get the same instance.
     */
    public static WiFiTransServer getInstance() {
        synchronized (WiFiTransServer.class) {
            if (instance == null) {
                instance = new WiFiTransServer();
            }
            return instance;
        }
    }

    /**
     * Only the first successful start keeps a server. Later calls with another ip or port return
     * without rebinding until stop is called.
     */
    public void start(String ip, int port) {
        if (server != null) {
            return;
        }
        startWithRetry(ip, port, 3);
    }

    /**
     * Builds a fresh WebServer on each attempt. Plugin order matters because WebServer returns the
     * first non-null response, so logging and asset copying, which always return null, run before
     * any file handler.
     */
    private void startWithRetry(String ip, int port, int retry) {
        WebServer webServer = new WebServer(ip, port);
        webServer.addPlugin(new LogPlugin());
        webServer.addPlugin(new AssetsPlugin());
        webServer.addPlugin(new ReportRequestHandler());
        String assetDir = RecordingPaths.WebServiceAssetPaths.getRootDir();
        // Without an asset root, a toast is shown and the method returns. No server is started,
        // server stays null and no retry happens.
        if (assetDir == null) {
            ToastUtils.showLong(R.string.Theme_Design_Light);
            return;
        }
        webServer.addPlugin(new CssFileHandler(assetDir));
        webServer.addPlugin(new JsFileHandler(assetDir));
        List<String> assetDirs = RecordingPaths.WebServiceAssetPaths.listRootDirs();
        for (String sub : assetDirs) {
            webServer.addPlugin(new FileHandler(sub));
        }
        webServer.addPlugin(new TransferHomeHandler(ip, port));
        try {
            // The server is stored only after start succeeds, so a failed attempt leaves start
            // free to try again later.
            webServer.start(10000);
            server = webServer;
            Analytics.logKeyValue("wifi_transfer","wifi_success",null);
        } catch (IOException e) {
            if (retry > 0) {
                // Math.random()*5+1 lies in [1,6) and the cast gives 1 to 5, so the port rises by
                // 100 to 500. From 18000 a retry lands on 18100 to 18500, and three retries can
                // move it at most 1500 higher.
                port  = port + 100 * (int) (Math.random() * 5 + 1);
                startWithRetry(ip, port, retry-1);
            } else {
                // After the last retry the exception is reported and server stays null.
                Analytics.reportException("wifi transfer IOException", e);
            }
        }
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        server = null;
    }

    public String getHost() {
        if (server != null) {
            return server.getHostname();
        }
        return "";
    }

    public int getPort() {
        if (server != null) {
            return server.getListeningPort();
        }
        return 0;
    }
}
