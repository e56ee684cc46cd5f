/*
 * Volley request that sends and receives JSON, with a 15 second timeout and one retry, and takes
 * its headers from a single static map. That map is shared by every instance, so a client id,
 * authorization value or content type set on one request is also sent with every later request
 * until it is overwritten. Responses are decoded as UTF-8 and parsed into a JSONObject; bad
 * encoding or malformed JSON becomes a ParseError.
 */
package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends JsonObjectRequest{

    private Response.Listener<JSONObject> listener;
    private static Map<String, String> HEADERS;

    static {
        HEADERS = new HashMap<>();
    }

    public JsonRequest(int method, String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.listener = listener;
        // With a backoff multiplier of 1, Volley's default policy doubles the timeout for the
        // single retry, from 15000 ms to 30000 ms.
        setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1f));
    }

 
    public void setClientId(String clientId) {
        HEADERS.put("Client-ID", clientId);
    }
    public void setAuthorization(String accessKey) {
        HEADERS.put("Authorization", accessKey);
    }

    public void setJsonContentType(){
        HEADERS.put("Content-Type", "application/json");
    }

    @Override
    public Map<String, String> getHeaders() {
        // Accept is added on every call, and the shared map itself is returned rather than a copy.
        HEADERS.put("Accept", "application/vnd.twitchtv.v5+json");
        return HEADERS;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

}
