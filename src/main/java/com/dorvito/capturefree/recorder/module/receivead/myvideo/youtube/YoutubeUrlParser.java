/*
 * A stateless check that turns pasted text into a YouTube video id or null. The text is trimmed,
 * given a scheme if needed and parsed with android.net.Uri. It is then matched by host and path,
 * and the result must pass a final id pattern.
 */
package com.dorvito.capturefree.recorder.module.receivead.myvideo.youtube;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Reads the video id out of a YouTube video url: youtu.be/ID, youtube.com/watch?v=ID and the
 * /embed/, /v/, /shorts/ and /live/ paths, with or without scheme, "www." or "m.".
 */
public class YoutubeUrlParser {

    /**
     * Null when the text is no YouTube video url.
     */
    public static String parse(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        List<String> segments = uri.getPathSegments();
        String id = null;
        if (host.equals("youtu.be")) {
            id = segments.isEmpty() ? null : segments.get(0);
        } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
            // watch must be the only segment, so "/watch/x" gives no id. getQueryParameter decodes
            // the v value.
            if (segments.size() == 1 && segments.get(0).equals("watch")) {
                id = uri.getQueryParameter("v");
            } else if (segments.size() >= 2) {
                String kind = segments.get(0);
                if (kind.equals("embed") || kind.equals("v") || kind.equals("shorts") || kind.equals("live")) {
                    id = segments.get(1);
                }
            }
        }
        // The id needs at least six letters, digits, "_" or "-". "v=abc" fails and gives null, as
        // does an unknown path kind.
        if (id == null || !id.matches("[A-Za-z0-9_-]{6,}")) {
            return null;
        }
        return id;
    }
}
