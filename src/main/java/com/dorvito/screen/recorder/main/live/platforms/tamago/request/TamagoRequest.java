/*
 * Volley string request for Tamago calls. It asks for JSON, sends form-encoded data and decodes
 * every response body as UTF-8. Headers are kept in one static map shared by all instances, so an
 * Authorization header added by any request stays on every later request. The per-instance map is
 * sent as form parameters.
 */
package com.dorvito.screen.recorder.main.live.platforms.tamago.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.main.live.platforms.tamago.util.TamagoPrefs;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class TamagoRequest extends StringRequest {

    /**
     * This map is static and never cleared; getHeaders and addAuthHeader both write into it for
     * every request.
     */
    private static Map<String, String> sharedHeaders = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    private Response.Listener<String> listener;
    public TamagoRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.listener = listener;
        // Timeout is 15000 ms with one retry and a backoff multiplier of 1, so the retry waits up
        // to 30000 ms before the request fails.
        setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1));
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the form body for request methods that carry a body.
        return headers;
    }

    public void addAuthHeader() {
        sharedHeaders.put("Authorization", buildAuthorization());
    }

    private static String buildAuthorization() {
        // The refresh token is read from preferences each time this is called, so every
        // addAuthHeader picks up the latest stored value.
        return "Bearer " + TamagoPrefs.getInstance(DuRecorderApplication.getAppContext()).getRefreshToken();
    }

    @Override
    public Map<String, String> getHeaders() {
        sharedHeaders.put("accept", "application/json");
        sharedHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        return sharedHeaders;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);

    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String parsed = new String(response.data,
                    "UTF-8");
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
