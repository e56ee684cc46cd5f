/* Stand-in for the RTMP client SDK (not served by any registry): only what the app calls. */
package com.c.a.a;

/**
 * The SDK's URL helper. Splits rtmp[s]://host[:port]/app/stream into its parts and joins a server
 * URL with a stream key.
 */
public class d_2 {
    /** The whole URL. */
    public final String a;
    /** Application path, e.g. "live". */
    public final String b;
    /** Port (1935 for rtmp, 443 for rtmps when none is given). */
    public final int c;
    /** Host name. */
    public final String d;
    /** Stream name (the key), with any query. */
    public final String e;
    /** tcUrl sent in connect: scheme://host[:port]/app. */
    public final String f;
    /** True for rtmps (RTMP over TLS). */
    public final boolean g;

    private d_2(String url, String app, int port, String host, String stream, String tcUrl, boolean tls) {
        a = url;
        b = app;
        c = port;
        d = host;
        e = stream;
        f = tcUrl;
        g = tls;
    }

    /**
     * Parses an RTMP URL; the last path segment is the stream name, the rest the application.
     * Returns a URL with a null host when the text is no RTMP URL, so connecting to it fails.
     */
    public static d_2 a(String url) {
        String text = url == null ? "" : url.trim();
        int schemeEnd = text.indexOf("://");
        String scheme = schemeEnd > 0 ? text.substring(0, schemeEnd).toLowerCase() : "";
        boolean tls = "rtmps".equals(scheme);
        if (!tls && !"rtmp".equals(scheme)) {
            return new d_2(text, null, 0, null, null, null, false);
        }
        String rest = text.substring(schemeEnd + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "" : rest.substring(slash + 1);
        String host = authority;
        int port = tls ? 443 : 1935;
        int colon = authority.lastIndexOf(':');
        if (colon > 0) {
            host = authority.substring(0, colon);
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException ex) {
                return new d_2(text, null, 0, null, null, null, tls);
            }
        }
        String app = path;
        String stream = "";
        int last = path.lastIndexOf('/');
        if (last >= 0) {
            app = path.substring(0, last);
            stream = path.substring(last + 1);
        }
        String tcUrl = scheme + "://" + authority + "/" + app;
        return new d_2(text, app, port, host.isEmpty() ? null : host, stream, tcUrl, tls);
    }

    /**
     * Joins a server URL and a stream key with one slash. An empty server gives "", an empty key
     * the server alone.
     */
    public static String a(String server, String key) {
        if (server == null || server.trim().isEmpty()) {
            return "";
        }
        String base = server.trim();
        if (key == null || key.trim().isEmpty()) {
            return base;
        }
        String k = key.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (k.startsWith("/")) {
            k = k.substring(1);
        }
        return base + "/" + k;
    }

    @Override
    public String toString() {
        return a;
    }
}
