package com.dorvito.screen.recorder.main.live.platforms.twitch.twitchconfig;

import com.a.a.a.g;
import com.a.a.a.l;
import com.a.a.e_2;
import com.a.a.k;
import com.a.a.m;
import com.a.a.p;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends l{

    private p.b_2<JSONObject> listener;
    /**
     * Static, so every instance shares one map. A header set for one request stays on all later
     * ones, whichever instance set it.
     */
    private static Map<String, String> HEADERS;

    static {
        HEADERS = new HashMap<>();
    }

    public JsonRequest(int method, String url, JSONObject jsonRequest,
                       p.b_2<JSONObject> listener, p.a_2 errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.listener = listener;
        a(new e_2(15000, 1, 1f));
    }

	@Override
	protected void b(Object response) {
		deliverResponse((JSONObject) response);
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
    public Map<String, String> i() {
        // Added on every read, so every request asks for Twitch API v5 responses.
        HEADERS.put("Accept", "application/vnd.twitchtv.v5+json");
        return HEADERS;
    }

    protected void deliverResponse(JSONObject response) {
        listener.a(response);
    }

    @Override
    protected p<JSONObject> a(k response) {
        try {
            // Encoding and JSON parse failures are caught here rather than thrown out of this
            // method.
            String jsonString = new String(response.b, "UTF-8");
            return p.a(new JSONObject(jsonString),
                    g.a(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return p.a(new m(e));
        }
    }

}
