/*
 * Stores SceneGuideEntry rows in the table sceneGuide of the SQLite database scene.db. The helper
 * is created lazily with the application context. Each public operation opens the database and
 * closes it before returning. The methods are static synchronized, so they run one at a time on
 * the class lock.
 */
package com.dorvito.screen.recorder.main.scene.guide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SceneGuidePersistence {
    /**
     * This column order matches the table definition, and query reads each column back by name.
     */
    private static final String[] columns = new String[]{"_id", "pkg", "className", "type"};
    private static SceneGuideDbHelper dbHelper;

    /**
     * Only called from synchronized methods, so the lazy creation cannot race.
     */
    private static SceneGuideDbHelper getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new SceneGuideDbHelper(DuRecorderApplication.getAppContext());
        }
        return dbHelper;
    }

    public synchronized static long insertAll(List<SceneGuideEntry> entries) {
        // Stays -1 when the list is empty or the first insert fails.
        long lastRowId = -1;
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // Four positional slots match the four table columns. Slot 1 (_id) is never bound, so
            // NULL is inserted and SQLite assigns the next autoincrement key.
            SQLiteStatement statement = db.compileStatement("INSERT INTO sceneGuide VALUES(?,?,?,?)");
            for (SceneGuideEntry entry : entries) {
                // Bindings are cleared for each row, so no value carries over from the previous
                // row.
                statement.clearBindings();
                statement.bindString(2, entry.getPkg());
                statement.bindString(3, entry.getClassName());
                statement.bindString(4, entry.getType());
                lastRowId = statement.executeInsert();
            }
            // The inserts commit only if every row was inserted; otherwise endTransaction rolls
            // them all back.
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            Logger.debug("SceneGuidePersistence", "save data error e=" + e.getMessage());
        } finally {
            db.endTransaction();
            try {
                // Exceptions thrown while closing are swallowed, so the method still returns its
                // result.
                db.close();
            } catch (Exception e) {
            }
        }
        return lastRowId;
    }

    //根据selection和selectionArgs查询符合条件的行
    static synchronized List<SceneGuideEntry> query(String selection, String[] selectionArgs, String
            sortOrder) {
        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        Cursor c = null;
        try {
            // An IllegalArgumentException from the query leaves c null and is handled like a
            // failed query: the database is closed and null is returned.
            c = db.query("sceneGuide", columns, selection, selectionArgs,
                    null, null, sortOrder);
        } catch (IllegalArgumentException e) {
        }
        if (c == null) {
            try {
                db.close();
            } catch (Exception e) {
            }
            return null;
        }
        try {
            // No match gives null, not an empty list; the callers in SceneGuideChecker check for
            // both.
            if (c.getCount() == 0) {
                return null;
            }
            List<SceneGuideEntry> configs = new ArrayList(c.getCount());
            while (c.moveToNext()) {
                SceneGuideEntry config = new SceneGuideEntry();
                config.setRowId(c.getInt(c.getColumnIndex("_id")));
                config.setPkg(c.getString(c.getColumnIndex("pkg")));
                config.setClassName(c.getString(c.getColumnIndex("className")));
                config.setType(c.getString(c.getColumnIndex("type")));
                configs.add(config);
            }
            return configs;
        } finally {
            c.close();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return number of rows affected
     */
    public synchronized static int deleteAll() {
        SQLiteDatabase db = getDbHelper().getWritableDatabase();
        // A null where clause deletes every row; the returned count is what logSaveResult logs.
        int affectedRowNum = db.delete("sceneGuide", null, null);
        try {
            db.close();
        } catch (Exception e) {
        }
        return affectedRowNum;
    }

    private static class SceneGuideDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "scene.db";
        private static final int DATABASE_VERSION = 1;

        SceneGuideDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when scene.db is first created.
            db.execSQL("CREATE TABLE sceneGuide (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT,className TEXT,type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
