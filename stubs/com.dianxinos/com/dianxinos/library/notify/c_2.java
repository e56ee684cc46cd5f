/* Stand-in for the statistics, service and notify SDKs com.dianxinos (not served by any registry). */
package com.dianxinos.library.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the notify SDK's data pipes (not served by any registry). Each pipe is a key on
 * the notify server: once the SDK is set up, every registered pipe is fetched with
 * GET serverUrl?pkg=&lt;package&gt;&amp;env=&lt;environment&gt;&amp;key=&lt;key&gt;; a body that came
 * is kept (c returns it) and handed to the pipe's listener.
 */
public class c_2 {

    public interface Listener {
        void onDataArrived(String cate, String body);
    }

    private static final Map<String, Listener> listeners = new LinkedHashMap<>();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Registers the pipe's listener and fetches the pipe. */
    public static void a(String key, Listener listener) {
        synchronized (listeners) {
            listeners.put(key, listener);
        }
        fetch(key);
    }

    /** The pipe's last body, or null before one came. */
    public static String c(String key) {
        SharedPreferences prefs = prefs();
        return prefs == null ? null : prefs.getString(key, null);
    }

    /** The SDK was set up: fetches the pipes registered before. */
    static void onInit() {
        synchronized (listeners) {
            for (String key : listeners.keySet()) {
                fetch(key);
            }
        }
    }

    private static SharedPreferences prefs() {
        NotifySdk.Options options = NotifySdk.options();
        if (options == null || options.context == null) {
            return null;
        }
        return options.context.getSharedPreferences("notify_pipes", Context.MODE_PRIVATE);
    }

    private static void fetch(final String key) {
        final NotifySdk.Options options = NotifySdk.options();
        if (options == null || options.serverUrl == null) {
            return;
        }
        executor.execute(() -> {
            String body = download(Uri.parse(options.serverUrl).buildUpon()
                    .appendQueryParameter("pkg", options.packageName)
                    .appendQueryParameter("env", options.environment)
                    .appendQueryParameter("key", key).build().toString());
            if (body == null) {
                return;
            }
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().putString(key, body).apply();
            }
            Listener listener;
            synchronized (listeners) {
                listener = listeners.get(key);
            }
            if (listener != null) {
                listener.onDataArrived(key, body);
            }
        });
    }

    private static String download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Log.w("NotifySdk", "pipe fetch failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
