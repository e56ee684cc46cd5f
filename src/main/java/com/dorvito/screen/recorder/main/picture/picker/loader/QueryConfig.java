/*
 * Supplies the uri, columns, selection, arguments and sort order for configureQuery.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.net.Uri;

public interface QueryConfig {
    Uri getContentUri();

    String[] getProjection();

    String getSelection();

    String[] getSelectionArgs();

    String getSortOrder();
}
