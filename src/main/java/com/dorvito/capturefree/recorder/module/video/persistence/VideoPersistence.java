/*
 * Keeps recorded-video metadata as rows of the video_v2 table in a local SQLite file, looked up
 * and changed by file path. Every public method is static and synchronized on the class. Each one
 * gets the database from one lazily built helper, runs one insert, query, update or delete, and
 * closes the database handle before it returns. Entities cross the boundary as MediaEntity
 * objects: booleans are stored as 0/1 integers and ad id lists as one text column through
 * IdListCodec. Multi-row writes share one transaction, so an exception part-way through rolls the
 * whole batch back.
 */
package com.dorvito.capturefree.recorder.module.video.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dorvito.capturefree.recorder.module.media.filter.IdListCodec;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责录屏视频的原始数据持久化（video_v2 表）。
 */
public class VideoPersistence {

    /**
     * Built on the first getHelper call and then reused for every later call in the process.
     */
    private static VideoV2DbHelper helper = null;

    /**
     * Column names read back by getAll and findByPath, in the same order as the CREATE TABLE in
     * onCreate.
     */
    private static final String[] VIDEO_COLUMNS = {"_id", "path", "createTime",
            "duration", "watermark", "adSetId", "adId", "adName", "adDesc", "businessAttribute",
            "submittedPromoteUrl"};

    /**
     * Building the helper does not touch the file; the database is opened or created by the later
     * getWritableDatabase call.
     */
    private static VideoV2DbHelper getHelper() {
        if (helper == null) {
            helper = new VideoV2DbHelper(DuRecorderApplication.getContext());
        }
        return helper;
    }

    /**
     * Returns the new row id, or -1 when saveAll catches a corrupt-database error.
     */
    public static synchronized long save(MediaEntity item) {
        ArrayList<MediaEntity> list = new ArrayList<>();
        list.add(item);
        return saveAll(list);
    }

    /**
     * Returns the row id of the last inserted item, or -1 for an empty list or a corrupt database.
     * For example, three items saved into a fresh table get ids 1, 2 and 3, and 3 is returned.
     */
    public static synchronized long saveAll(List<MediaEntity> list) {
        long ins = -1;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            // The INSERT names no columns, so the 11 placeholders follow the table's column order
            // from onCreate; adding a column means changing both.
            SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("INSERT INTO video_v2 VALUES(?,?,?,?,?,?,?,?,?,?,?)");
            for (MediaEntity item : list) {
                // Clearing the previous item's values keeps slot 1 NULL, so SQLite assigns a new
                // _id to each row.
                sqLiteStatement.clearBindings();
                // 1 is _id, left unbound so it auto increases
                sqLiteStatement.bindString(2, item.getPath());
                sqLiteStatement.bindLong(3, item.getCreateTime());
                sqLiteStatement.bindLong(4, item.getDurationMs());
                sqLiteStatement.bindLong(5, item.isWatermark() ? 1 : 0);
                sqLiteStatement.bindLong(6, item.getAdSetId());
                // The ad id list is packed into one string here; readers unpack it with
                // IdListCodec.parseIds.
                sqLiteStatement.bindString(7, IdListCodec.joinIds(item.getAdId()));
                sqLiteStatement.bindString(8, item.getAdName());
                sqLiteStatement.bindString(9, item.getAdDesc());
                sqLiteStatement.bindLong(10, item.getBusinessAttribute());
                // Stored as 0 or 1; readers treat only 1 as true.
                sqLiteStatement.bindLong(11, (long) (item.isSubmittedPromoteUrl() ? 1 : 0));
                ins = sqLiteStatement.executeInsert();
            }
            // Reached only after every insert succeeded; without this call endTransaction rolls
            // back all rows.
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            Logger.log("MediaPersistence", "save data error e=" + e.getMessage());
        } finally {
            // The transaction must end before the handle is closed.
            sqLiteDatabase.endTransaction();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return ins;
    }

    /**
     * Returns null, not an empty list, when the table has no rows or the query throws
     * IllegalArgumentException, so callers must check for null. No ORDER BY is given, so the row
     * order is whatever SQLite returns.
     */
    public static synchronized ArrayList<MediaEntity> getAll() {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            cursor = sqLiteDatabase.query("video_v2", VIDEO_COLUMNS,
                    null, null, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        // The query failed, so the handle is closed here because the finally block below is never
        // entered.
        if (cursor == null) {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
            return null;
        }
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            ArrayList<MediaEntity> list = new ArrayList<>(cursor.getCount());
            MediaEntity item;
            while (cursor.moveToNext()) {
                item = new MediaEntity();
                item.setMediaId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setPath(cursor.getString(cursor.getColumnIndex("path")));
                item.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
                item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                // Only a stored 1 reads as true; any other value reads as false.
                item.setWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1 ? true : false);
                item.setAdSetId(cursor.getLong(cursor.getColumnIndex("adSetId")));
                item.setAdId(IdListCodec.parseIds(cursor.getString(cursor.getColumnIndex("adId"))));
                item.setAdName(cursor.getString(cursor.getColumnIndex("adName")));
                item.setAdDesc(cursor.getString(cursor.getColumnIndex("adDesc")));
                item.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex("businessAttribute")));
                item.setSubmittedPromoteUrl(cursor.getLong(cursor.getColumnIndex("submittedPromoteUrl")) == 1 ? true : false);
                list.add(item);
            }
            return list;
        } finally {
            // Runs on the empty-table return too, closing the cursor before its database.
            cursor.close();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Each row overwrites item, so when several rows share the path, the one the cursor yields
     * last is returned. Returns null when nothing matches or the query fails.
     */
    public static synchronized MediaEntity findByPath(String path) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            cursor = sqLiteDatabase.query("video_v2", VIDEO_COLUMNS,
                    "path=?", new String[]{path}, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        if (cursor == null) {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
            return null;
        }
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            MediaEntity item = null;
            while (cursor.moveToNext()) {
                item = new MediaEntity();
                item.setMediaId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setPath(cursor.getString(cursor.getColumnIndex("path")));
                item.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
                item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                item.setWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1 ? true : false);
                item.setAdSetId(cursor.getLong(cursor.getColumnIndex("adSetId")));
                item.setAdId(IdListCodec.parseIds(cursor.getString(cursor.getColumnIndex("adId"))));
                item.setAdName(cursor.getString(cursor.getColumnIndex("adName")));
                item.setAdDesc(cursor.getString(cursor.getColumnIndex("adDesc")));
                item.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex("businessAttribute")));
                item.setSubmittedPromoteUrl(cursor.getLong(cursor.getColumnIndex("submittedPromoteUrl")) == 1 ? true : false);
            }
            return item;
        } finally {
            cursor.close();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Returns what deleteAll reports for this single path: the rows removed, or -1 on corruption.
     */
    public static synchronized long deleteByPath(String path) {
        ArrayList<String> list = new ArrayList<>();
        list.add(path);
        return deleteAll(list);
    }

    /**
     * Returns the number of rows deleted for the last path only, not the total. For example, paths
     * [a, b] where a matches 2 rows and b matches none return 0. Returns -1 for an empty list or
     * when corruption is caught.
     */
    public static synchronized long deleteAll(ArrayList<String> list) {
        long ins = -1;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            // The same compiled statement is rebound for each path inside the one transaction.
            SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement("DELETE FROM video_v2 where path=?");
            for (String path : list) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, path);
                ins = sqLiteStatement.executeUpdateDelete();
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            Logger.log("MediaPersistence", "save data error e=" + e.getMessage());
        } finally {
            sqLiteDatabase.endTransaction();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
        }
        return ins;
    }

    /**
     * Rewrites the path of every row matching oldPath and returns the count changed, which is 0
     * when none match. It runs without an explicit transaction.
     */
    public static synchronized int updatePath(String oldPath, String newPath) {
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("path", newPath);
        int ret = sqLiteDatabase.update("video_v2", cv, "path=?",
                new String[]{oldPath});
        try {
            sqLiteDatabase.close();
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    /**
     * Sets the flag to 1 or 0 on every row with this path and returns how many rows changed.
     */
    public static synchronized int updateSubmitted(String path, boolean submitted) {
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("submittedPromoteUrl", submitted ? 1 : 0);
        int ret = sqLiteDatabase.update("video_v2", cv, "path=?",
                new String[]{path});
        try {
            sqLiteDatabase.close();
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }

    /**
     * Returns false when the query fails or no row has this path.
     */
    public static synchronized boolean hasWatermark(String path) {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            cursor = sqLiteDatabase.query("video_v2", new String[]{"watermark"},
                    "path=?", new String[]{path}, null, null, null, null);
        } catch (IllegalArgumentException e) {
            // ignore
        }
        if (cursor == null) {
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
            return false;
        }
        try {
            if (cursor.getCount() == 0) {
                return false;
            }
            // the last matching row decides
            boolean hasWatermark = false;
            while (cursor.moveToNext()) {
                // For example, rows read with watermark 1 then 0 give false, and 0 then 1 give
                // true.
                if (cursor.getLong(cursor.getColumnIndex("watermark")) == 1) {
                    hasWatermark = true;
                    // Skips the reset below, so only a later non-1 row can turn the result back to
                    // false.
                    continue;
                }
                hasWatermark = false;
            }
            return hasWatermark;
        } finally {
            cursor.close();
            try {
                sqLiteDatabase.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Opens video_v2.db at schema version 1; onCreate builds the table the first time the file is
     * created.
     */
    private static class VideoV2DbHelper extends SQLiteOpenHelper {

        VideoV2DbHelper(Context context) {
            super(context, "video_v2.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // This column order fixes the positional order of saveAll's INSERT.
            db.execSQL("CREATE TABLE video_v2 (" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "path TEXT, " +
                    "createTime INTEGER NOT NULL, " +
                    "duration INTEGER NOT NULL, " +
                    "watermark INTEGER NOT NULL, " +
                    "adSetId INTEGER NOT NULL, " +
                    "adId TEXT, " +
                    "adName TEXT, " +
                    "adDesc TEXT, " +
                    "businessAttribute INTEGER NOT NULL, " +
                    "submittedPromoteUrl INTEGER NOT NULL)");
        }

        /**
         * SQLiteOpenHelper calls this only when the constructor's version is higher than the
         * stored one, which cannot happen while both are 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing now
        }
    }
}
