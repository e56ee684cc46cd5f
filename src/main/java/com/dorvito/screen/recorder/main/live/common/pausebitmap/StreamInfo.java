/*
 * Mutable holder for a live stream's url, name, token, host, path and avatar URL; each value is
 * set and read through accessors without validation, and the fields are protected so subclasses
 * can reach them directly.
 */
package com.dorvito.screen.recorder.main.live.common.pausebitmap;

public class StreamInfo {
    protected String url;
    protected String name;
    protected String token;
    protected String host;
    protected String path;
    protected String avatarUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The avatar URL has a setter but no getter in this class.
     */
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Always returns null in this class; subclasses may override it.
     */
    public String getExtra() {
        return null;
    }
}
