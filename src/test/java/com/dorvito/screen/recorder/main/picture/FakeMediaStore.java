/*
 * A ContentProvider under the MediaStore authority that keeps media rows in an in-memory SQLite
 * database, with one table per kind and an albums table. register() installs it so the app's
 * content resolver reaches it, and add() seeds rows straight into a table. query, insert, update
 * and delete map each uri to its table through table() and pass the app's selections and arguments
 * to SQLite unchanged.
 */
package com.dorvito.screen.recorder.main.picture;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media store in tests: one in-memory SQLite table per kind of media
 * (content://media/external/{images,video,audio}/media) and the audio albums, queried with the app's own selections.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * All three media tables share this column list, so the same selection (for example "_data=?")
     * works on any kind.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT,"
            + " date_added INTEGER, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER,"
            + " _display_name TEXT, album_id INTEGER, title TEXT)";
    /**
     * Created in onCreate, so register() must run before add() or any resolver call.
     */
    private SQLiteDatabase db;

    public static FakeMediaStore register() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a row for a file of the given kind ("images", "video" or "audio") in its folder's bucket. */
    public long add(String kind, java.io.File file, String mimeType, long durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // Files in the same folder get the same bucket_id, because it is the hash of the parent
        // path; for example a.png and b.png in Pictures/Screenshots share one bucket.
        values.put("bucket_id", String.valueOf(file.getParent().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        // lastModified is in milliseconds and date_added is in seconds: 1500000 ms is stored as
        // 1500.
        values.put("date_added", file.lastModified() / 1000);
        values.put("mime_type", mimeType);
        values.put("_size", file.length());
        values.put("duration", durationMs);
        values.put("_display_name", file.getName());
        // kind is used as the table name, so it must be "images", "video" or "audio". The returned
        // value is SQLite's new row id.
        return db.insert(kind, null, values);
    }

    @Override
    public boolean onCreate() {
        // Passing null to create makes a database that lives only in memory and is lost with this
        // provider.
        db = SQLiteDatabase.create(null);
        for (String kind : new String[]{"images", "video", "audio"}) {
            db.execSQL("CREATE TABLE " + kind + " " + COLUMNS);
        }
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album_art TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        // content://media/external/audio/albums, else content://media/external/<kind>/media
        return uri.getPathSegments().get(2).equals("albums") ? "albums" : uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id is appended to the caller's uri, so the caller gets back the uri of the
        // inserted row.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
