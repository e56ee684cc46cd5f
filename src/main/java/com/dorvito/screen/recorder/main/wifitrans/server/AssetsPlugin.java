/*
 * A request handler that, on every request, copies the web page's CSS, JS and images from assets
 * into the web-service asset directory. It then returns null so the next handler answers.
 */
package com.dorvito.screen.recorder.main.wifitrans.server;

import com.dorvito.capturefree.recorder.base.storage.RecordingPaths;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.Map;

public class AssetsPlugin implements  RequestHandler {
    /**
     * There is one copier per plugin. Each file is rewritten on the first request after a server
     * starts and skipped afterwards while it still exists.
     */
    private AssetCopier copier = new AssetCopier();

    @Override
    public Response serve(Map<String, String> headers, Map<String, String> parms, IHTTPSession session, String url) {
        // This handler sits before the CSS, JS and file handlers in the chain, so the files they
        // read are already in place.
        copyAssets();
        return null;
    }

    private void copyAssets() {
        copier.copyFromAssets("style.css", getAssetDir());
        copier.copyFromAssets("jquery-3.1.1.js", getAssetDir());
        copier.copyFromAssets("script.js", getAssetDir());
        copier.copyFromAssets("durec_wifi_label.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_video_normal.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_video_selected.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_image_normal.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_image_selected.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_button1.png", getAssetDir());
        copier.copyFromAssets("durec_wifi_button2.png", getAssetDir());
    }

    /**
     * The directory is looked up on every copy rather than stored.
     */
    private String getAssetDir() {
        return RecordingPaths.WebServiceAssetPaths.getWebServiceAssetDir();
    }
}
