/*
 * Inspects HTTP response headers to tell whether the server accepts byte-range requests.
 */
package com.dorvito.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpRangeUtils {

    /**
     * Whether the response indicates that the server accepts byte-range requests.
     */
    public static boolean supportsRange(HttpResponse response) {
        // Matches "Accept-Ranges: bytes" exactly and case-sensitively. Failing that, accepts any
        // Content-Range value that starts with "bytes", such as "bytes 0-99/200".
        if (TextUtils.equals(getHeaderValue(response, "Accept-Ranges"), "bytes")) {
            return true;
        }
        String value = getHeaderValue(response, "Content-Range");
        return value != null && (value.startsWith("bytes"));
    }

    /**
     * Reads only the first header with that name, and returns null when there is none.
     */
    public static String getHeaderValue(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        if(header == null) {
            return null;
        }
        return header.getValue();
    }
}
