package com.dorvito.capturefree.recorder.base.router.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parts of a route url, with its query split into name-value pairs in url order. The query is
 * split as given, so a caller that hands over a raw query decodes the values; a name without "="
 * gets "".
 */
public class UriParams {

    public final String scheme;
    public final String host;
    public final String rawPath;
    private final Map<String, String> params;

    private UriParams(Builder builder) {
        scheme = builder.scheme;
        host = builder.host;
        rawPath = builder.rawPath;
        params = new LinkedHashMap<>();
        if (builder.query != null) {
            for (String pair : builder.query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    params.put(pair, "");
                } else {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
    }

    public Set<String> getKeys() {
        return params.keySet();
    }

    /**
     * Null when the url has no such name.
     */
    public String getParam(String key) {
        return params.get(key);
    }

    public static class Builder {
        private String scheme;
        private String host;
        private String rawPath;
        private String query;

        public Builder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setRawPath(String rawPath) {
            this.rawPath = rawPath;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public UriParams build() {
            return new UriParams(this);
        }
    }
}
