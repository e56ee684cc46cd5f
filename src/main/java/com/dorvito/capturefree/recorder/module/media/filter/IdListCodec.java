/*
 * Converts between a long array and its decimal values joined by underscores, e.g. [3, 7] and
 * "3_7".
 */
package com.dorvito.capturefree.recorder.module.media.filter;

import android.text.TextUtils;

public class IdListCodec {
    public static long[] parseIds(String idListString) {
        // Null or empty input gives null, and so does any piece that is not a valid long, such as
        // the empty piece in "3__7".
        if(TextUtils.isEmpty(idListString)) {
            return null;
        }

        try {
            String[] items = idListString.split("_");
            long[] ids = new long[items.length];
            for (int i = 0; i < items.length; i++) {
                ids[i] = Long.valueOf(items[i]);
            }
            return ids;
        } catch (Exception e) {
            return null;
        }
    }

    public static String joinIds(long[] longArray) {
        StringBuilder sb = new StringBuilder();
        // A null or empty array gives an empty string.
        if(longArray != null) {
            for (long id : longArray) {
                sb.append(String.valueOf(id));
                sb.append("_");
            }
            // drop the trailing separator, if any was written
            if (sb.length() > 0) {
                sb.delete(sb.lastIndexOf("_"), sb.length());
            }
        }

        return sb.toString();
    }
}
