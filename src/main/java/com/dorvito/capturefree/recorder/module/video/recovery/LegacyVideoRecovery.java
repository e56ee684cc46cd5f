/*
 * Moves video rows from the older video.db file into VideoPersistence's video_v2 table. recover
 * opens video.db through a helper that declares version 10, so SQLiteOpenHelper calls onUpgrade
 * for an older file, and onUpgrade records the stored version in a static field. recover then
 * picks the reader for that schema (4 or 5), builds MediaEntity objects and hands them to
 * VideoPersistence.saveAll. Once the upgrade has run, the file is marked as version 10, so later
 * calls see no upgrade and return false, and the copy happens once per file.
 */
package com.dorvito.capturefree.recorder.module.video.recovery;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvito.capturefree.recorder.module.video.persistence.VideoPersistence;
import com.dorvito.capturefree.recorder.module.media.filter.IdListCodec;
import com.dorvito.capturefree.recorder.module.media.model.MediaEntity;
import com.dorvito.screen.recorder.DuRecorderApplication;
import com.dorvito.screen.recorder.utils.Logger;

import java.util.ArrayList;

/**
 * 历史 video 表迁移读取器：从旧版 DB 中把数据读出来，交给 VideoPersistence 落到新表。
 */
public class LegacyVideoRecovery {

    /**
     * Set by onUpgrade during the open in recover; 0 means no upgrade took place.
     */
    private static int oldVersion = 0;

    private static LegacyVideoDbHelper helper = null;

    /**
     * Schema read for stored version 4, which has a promoted column instead of businessAttribute
     * and submittedPromoteUrl.
     */
    private static final String[] VIDEO_COLUMNS_V1 = {"_id", "path", "createTime",
            "duration", "watermark", "promoted", "adSetId", "adId", "adName", "adDesc"};

    /**
     * Schema read for stored version 5, whose columns match video_v2.
     */
    private static final String[] VIDEO_COLUMNS_V2 = {"_id", "path", "createTime",
            "duration", "watermark", "adSetId", "adId", "adName", "adDesc",
            "businessAttribute", "submittedPromoteUrl"};

    private static LegacyVideoDbHelper getHelper() {
        if (helper == null) {
            helper = new LegacyVideoDbHelper(DuRecorderApplication.getContext());
        }
        return helper;
    }

    /**
     * 触发一次旧库打开并做 upgrade，然后把旧版表里的数据读出。
     *
     * @return 是否成功迁移到数据
     */
    public static boolean recover() {
        // The open itself triggers onCreate or onUpgrade, and that is what sets oldVersion; the
        // returned handle is not used here.
        getHelper().getReadableDatabase();
        ArrayList<MediaEntity> list = null;
        Logger.log("RecoveryDBHelper", "oldVersion:" + oldVersion);
        // Only versions 4 and 5 are read; any other value, including 0 for a new or
        // already-upgraded file, leaves list null.
        switch (oldVersion) {
            case 4:
                list = readV1();
                break;
            case 5:
                list = readV2();
                break;
            default: break;
        }
        // Reset so a later call does not reuse this version.
        oldVersion = 0;
        if (list != null && !list.isEmpty()) {
            Logger.log("RecoveryDBHelper", "list:" + list.size());
            // Readers never copy _id, so video_v2 gives each migrated row a new id.
            VideoPersistence.saveAll(list);
            return true;
        }
        return false;
    }

    /**
     * Returns null when the query throws, for example when the video table does not exist, or when
     * it has no rows.
     */
    private static synchronized ArrayList<MediaEntity> readV1() {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            cursor = sqLiteDatabase.query("video", VIDEO_COLUMNS_V1,
                    null, null, null, null, null, null);
        } catch (Exception e) {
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
            ArrayList<MediaEntity> list = new ArrayList<>(cursor.getCount());
            MediaEntity item;
            while (cursor.moveToNext()) {
                item = new MediaEntity();
                // _id is skipped so saveAll's auto-increment assigns the new key.
                item.setPath(cursor.getString(cursor.getColumnIndex("path")));
                item.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
                item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                item.setWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1 ? true : false);
                item.setAdSetId(cursor.getLong(cursor.getColumnIndex("adSetId")));
                item.setAdId(IdListCodec.parseIds(cursor.getString(cursor.getColumnIndex("adId"))));
                item.setAdName(cursor.getString(cursor.getColumnIndex("adName")));
                item.setAdDesc(cursor.getString(cursor.getColumnIndex("adDesc")));
                // promoted 1 becomes businessAttribute 1 and any other value becomes 0;
                // submittedPromoteUrl keeps whatever value MediaEntity starts with.
                item.setBusinessAttribute(cursor.getLong(cursor.getColumnIndex("promoted")) == 1 ? 1 : 0);
                list.add(item);
            }
            return list;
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
     * Same null rules as readV1, reading the version-5 columns.
     */
    private static synchronized ArrayList<MediaEntity> readV2() {
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getHelper().getWritableDatabase();
        try {
            cursor = sqLiteDatabase.query("video", VIDEO_COLUMNS_V2,
                    null, null, null, null, null, null);
        } catch (Exception e) {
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
            ArrayList<MediaEntity> list = new ArrayList<>(cursor.getCount());
            MediaEntity item;
            while (cursor.moveToNext()) {
                item = new MediaEntity();
                item.setPath(cursor.getString(cursor.getColumnIndex("path")));
                item.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
                item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                item.setWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1 ? true : false);
                item.setAdSetId(cursor.getLong(cursor.getColumnIndex("adSetId")));
                item.setAdId(IdListCodec.parseIds(cursor.getString(cursor.getColumnIndex("adId"))));
                item.setAdName(cursor.getString(cursor.getColumnIndex("adName")));
                item.setAdDesc(cursor.getString(cursor.getColumnIndex("adDesc")));
                item.setBusinessAttribute(cursor.getInt(cursor.getColumnIndex("businessAttribute")));
                // Only a stored 1 reads as true.
                item.setSubmittedPromoteUrl(cursor.getInt(cursor.getColumnIndex("submittedPromoteUrl")) == 1 ? true : false);
                list.add(item);
            }
            return list;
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
     * Declares version 10 for video.db so that opening an older file runs onUpgrade.
     */
    private static class LegacyVideoDbHelper extends SQLiteOpenHelper {

        LegacyVideoDbHelper(Context context) {
            super(context, "video.db", null, 10);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when video.db did not exist, and no table is created; oldVersion stays 0, so
            // recover reads nothing.
            Logger.log("RecoveryDBHelper", "onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.log("RecoveryDBHelper", "onUpgrade: oldVersion=" + oldVersion + " newVersion:" + newVersion);
            // The parameter shadows the static field, so the class name is needed to store it.
            LegacyVideoRecovery.oldVersion = oldVersion;
        }
    }

}
