/*
 * Maps a file name to a MIME type by looking up the text after its last dot in Android's
 * MimeTypeMap, with "" for every failed case.
 */
package com.dorvito.screen.recorder.media.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type a file name's extension stands for.
 */
public class MediaTypeUtil {

    /**
     * Empty when the name has no known extension.
     */
    public static String getMediaType(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A null name, a name with no dot ("README") or a name ending in a dot ("clip.") has no
        // extension, so it gets "".
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        // Only the part after the last dot counts, so "a.tar.gz" looks up "gz". Locale.US keeps
        // lowercasing the same on every device.
        String ext = name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "";
    }
}
