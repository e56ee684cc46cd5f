/*
 * Collects a graph path, string parameters and a JSON body for a Graph request through chained
 * setters.
 */
package com.dorvito.screen.recorder.main.live.platforms.facebook.request;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class GraphRequestBuilder {

    private String graphPath;
    private Bundle bundleParams;
    private JSONObject jsonBody;

    private GraphRequestBuilder() {

    }

    public GraphRequestBuilder setGraphPath(String graphPath) {
        if (TextUtils.isEmpty(graphPath)) {
            throw new IllegalArgumentException("FaceBook Graph Path is Null");
        }
        // A leading slash is added when missing, so "me/live_videos" becomes "/me/live_videos". A
        // null or empty path throws instead.
        if (graphPath.charAt(0) != '/') {
            graphPath = "/" + graphPath;
        }
        this.graphPath = graphPath;
        return this;
    }

    public GraphRequestBuilder setJsonBody(JSONObject body) {
        this.jsonBody = body;
        return this;
    }

    public GraphRequestBuilder putParams(String... params) {
        // Takes key/value pairs. A null, empty or odd-length list is ignored as a whole, so three
        // strings add nothing. The bundle is created on first use, and a repeated key keeps its
        // last value.
        if (params == null || params.length % 2 != 0 || params.length == 0) {
            return this;
        }

        if (bundleParams == null) {
            bundleParams = new Bundle();
        }

        for (int i = 0; i < params.length; i += 2) {
            bundleParams.putString(params[i], params[i + 1]);
        }
        return this;
    }

    public PendingRequest build() {
        return null;
    }

    public static GraphRequestBuilder create() {
        return null;
    }

}
