/*
 * Builds a media loader for a numeric id and returns it as a support-library Cursor loader. Ids 0
 * and 1 give image loaders, 2 and 3 video loaders, and 4 and 5 audio loaders. Odd ids add the
 * "IMAGE_DIR" folder list from args, both image ids pass "SHOW_GIF" (default false), and
 * configureQuery runs once the setters are done.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.os.Bundle;

public class LoaderFactory {
    public static android.support.v4.content.Loader<android.database.Cursor> create(Context context, int id, Bundle args) {
        MediaLoader loader = null;
        // args is read for ids 0, 1, 3 and 5, so a null Bundle throws on those ids.
        switch (id) {
            case 0:
                loader = new ImageLoader(context);
                ((ImageLoader) loader).setIncludeGifs(args.getBoolean("SHOW_GIF", false));
                break;
            case 1:
                loader = new ImageLoader(context);
                ((ImageLoader) loader).setIncludeGifs(args.getBoolean("SHOW_GIF", false));
                ((ImageLoader) loader).setSelectedFolders(args.getStringArrayList("IMAGE_DIR"));
                break;
            case 2:
                loader = new VideoLoader(context);
                break;
            case 3:
                loader = new VideoLoader(context);
                ((VideoLoader) loader).setDirectories(args.getStringArrayList("IMAGE_DIR"));
                break;
            case 4:
                loader = new AudioLoader(context);
                break;
            case 5:
                loader = new AudioLoader(context);
                ((AudioLoader) loader).setFolderFilter(args.getStringArrayList("IMAGE_DIR"));
                break;
            default:
                break;
        }

        // Reached with null for any id outside 0 to 5.
        if (loader == null) {
            throw new IllegalArgumentException("The id of Loader is invalid!");
        }

        loader.configureQuery();
        return loader;
    }
}
