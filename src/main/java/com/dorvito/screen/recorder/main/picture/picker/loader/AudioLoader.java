/*
 * Configures a media store query over external audio and turns each row into an AudioItem for the
 * picker. The folder filter, when set, limits rows to files under the given folders, and three
 * MIME types are always excluded in SQL. classifyItem then drops rows by file extension.
 * MediaLoader builds the query from these methods, then calls classifyItem and getGroupKey for
 * each row, and bindItem to add the audio fields.
 */
package com.dorvito.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.prefs.AppPreferences;
import com.dorvito.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioLoader extends MediaLoader {
    /**
     * Kept in step with EXTENSIONS. Each entry fills one NOT LIKE placeholder in getSelection.
     */
    private static final String[] MIME_TYPES = new String[]{"audio/ape", "audio/flac", "audio/mmf"};
    private static final String[] EXTENSIONS = new String[]{"ape", "flac", "mmf"};
    private static final List<String> EXTENSION_LIST = Arrays.asList(EXTENSIONS);
    private static final String[] PROJECTION = {"_id", "_data", "album_id", "date_added", "mime_type", "duration",
            "_display_name", "_size"};
    /**
     * Each folder becomes the LIKE pattern folder plus "/%", so it is expected without a trailing
     * slash. Null or empty means no folder restriction.
     */
    private List<String> folderFilter;

    @Override
    public MediaItem bindItem(MediaItem mediaItem, Cursor cursor) {
        return createAudioItem(mediaItem, cursor);
    }

    public void setFolderFilter(List<String> folderFilter) {
        this.folderFilter = folderFilter;
    }

    public AudioLoader(Context context) {
        super(context);
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(appstacks.message.R.string.Base_Widget_AppCompat_DrawerArrowToggle_Common);
    }

    public AudioItem createAudioItem(MediaItem mediaItem, Cursor cursor) {

        // The display name is stored as albumArt and is also the key for the media id lookup
        // below.
        String albumArt = (String) readColumn(cursor, MediaStore.Audio.Media.DISPLAY_NAME, "");
        long duration = (long) readColumn(cursor, MediaStore.Audio.Media.DURATION, 0L);
        int albumId = (int) readColumn(cursor, MediaStore.Audio.Media.ALBUM_ID, 0);
        AudioItem item = new AudioItem(mediaItem, albumArt, duration, albumId, true);
        // The media id comes from an app preference lookup keyed by the display name, cast to int.
        item.setMediaId((int) AppPreferences.getInstance(DuRecorderApplication.getAppContext()).getAstTime(albumArt));
        return item;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String getSelection() {
        // With folders /a and /b this yields (_data LIKE ? or _data LIKE ?) AND mime_type NOT LIKE
        // ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ?, which takes five arguments from
        // getSelectionArgs.
        StringBuilder selection = new StringBuilder();
        if (folderFilter != null && folderFilter.size() > 0) {
            selection.append("(");
            for (int i = 0; i < folderFilter.size(); i++) {
                // the folder pattern is bound as a selection argument
                selection.append(MediaStore.Audio.Media.DATA).append(" LIKE ?");
                if (i != folderFilter.size() - 1) {
                    selection.append(" or ");
                }
            }
            selection.append(") AND ");
        }

        int typeCount = MIME_TYPES.length;
        String mimeField = MediaStore.Audio.Media.MIME_TYPE;
        for (int i = 0; i < typeCount; i++) {
            selection.append(mimeField).append(" NOT LIKE ").append("? ");
            if (i < typeCount - 1) {
                selection.append("AND ");
            }
        }
        return selection.toString();
    }

    @Override
    public String[] getSelectionArgs() {
        // folder patterns first, in the order of the placeholders in getSelection()
        List<String> args = new ArrayList<>();
        // An empty list adds no patterns, which matches getSelection omitting the folder clause in
        // that case.
        if (folderFilter != null) {
            for (String folder : folderFilter) {
                args.add(folder + "/%");
            }
        }
        args.addAll(Arrays.asList(MIME_TYPES));
        return args.toArray(new String[0]);
    }

    @Override
    public MediaItem.MediaType classifyItem(String path, String mimeType) {
        String extension = null;
        if (TextUtils.isEmpty(path)) {
            return MediaItem.MediaType.INVALID;
        }
        // Only MIME types starting with audio/ or application/ pass.
        if (!mimeType.startsWith("audio/") && !mimeType.startsWith("application/")) {
            return MediaItem.MediaType.INVALID;
        }
        if (path.lastIndexOf(".") < 0) {
            return MediaItem.MediaType.INVALID;
        }
        try {
            extension = path.substring(path.lastIndexOf(".") + 1);
        } catch (IndexOutOfBoundsException e) {
        }
        try {
            if (!TextUtils.isEmpty(extension)) {
                extension = extension.toLowerCase();
            }
        } catch (IndexOutOfBoundsException e) {
        }

        // Example: /m/Song.MP3 gives mp3, which is not listed, so AUDIO. /m/a.flac and /m/a.
        // (empty extension) both give INVALID.
        if (!TextUtils.isEmpty(extension) && !EXTENSION_LIST.contains(extension)) {
            return MediaItem.MediaType.AUDIO;
        } else {
            return MediaItem.MediaType.INVALID;
        }
    }

    @Override
    public Pair<String, String> getGroupKey(Cursor cursor) {
        String key;
        String coverPath;
        try {
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // For /sdcard/Music/x.mp3 the directory is /sdcard/Music, the key is the hash of its
            // lower-cased form and the cover path is Music. A path without a slash throws here,
            // and the null result makes MediaLoader skip the row.
            String dirPath = filePath.substring(0, filePath.lastIndexOf("/"));
            key = String.valueOf(dirPath.toLowerCase().hashCode());
            coverPath = dirPath.substring(dirPath.lastIndexOf("/") + 1);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        return new Pair<String, String>(key, coverPath);
    }

    @Override
    public boolean isGroupingEnabled() {
        // With grouping off, MediaLoader never calls getGroupIndex and every item keeps rank 4.
        return false;
    }

    @Override
    public String getSortOrder() {
        return MediaStore.Audio.Media.DATE_ADDED + " DESC";
    }

    @Override
    public boolean shouldShowAllGroup(int position) {
        // The all bucket is built for every loader id.
        return true;
    }

    @Override
    public int getGroupIndex(String dir) {

        return  0;
    }
}
