/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.dxservice.core;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the service SDK's feedback upload (not served by any registry): posts the
 * feedback as JSON to the "feedback" endpoint set in d_2, and says whether the server took it.
 * Call it off the main thread.
 */
public class a_2 {

    public static boolean a(Context context, String appPackage, String version, String message, String contact) {
        String url = d_2.server("feedback");
        if (url == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("pkg", appPackage);
            body.put("version", version);
            body.put("message", message);
            body.put("contact", contact == null ? "" : contact);
            body.put("env", d_2.environment());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w("FeedbackSdk", "feedback upload failed: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
