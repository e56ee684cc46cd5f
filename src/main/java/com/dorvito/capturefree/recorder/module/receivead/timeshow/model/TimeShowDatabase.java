/*
 * Room database entry point that keeps one process-wide instance of the timeshow_info.db file and
 * supplies the DAO for per-set ad feature flags. getInstance builds the database on first use with
 * the version 1 to 2 migration registered, and Room runs that migration when it opens a version 1
 * file. The migration rebuilds timeshow_enable_table from the feature id and enable columns of
 * TimeShowExtrasEntity. It then adds two link columns to that table so its schema matches what
 * TimeShowDatabase_Impl validates.
 */
package com.dorvito.capturefree.recorder.module.receivead.timeshow.model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvito.screen.recorder.utils.Logger;

import java.util.LinkedList;
import java.util.List;

public abstract class TimeShowDatabase extends RoomDatabase {
    /**
     * Volatile so that a thread skipping the synchronized block still sees a fully built instance.
     */
    private static volatile TimeShowDatabase instance;

    public abstract TimeShowAdInfoDao getTimeShowDao();

    /**
     * Only the first call's context is used to build the database. Later calls return the cached
     * instance whatever context they pass.
     */
    public static TimeShowDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TimeShowDatabase.class) {
                if (instance == null) {
                    // allowMainThreadQueries lets the DAO be called on the main thread. A version
                    // 1 file can reach the version 2 schema declared in TimeShowDatabase_Impl only
                    // through MIGRATION_1_2.
                    instance = Room.databaseBuilder(context, TimeShowDatabase.class, "timeshow_info.db")
                            .addMigrations(MIGRATION_1_2)
                            .allowMainThreadQueries().build();
                }
            }
        }
        return instance;
    }

    /**
     * Moves the per-feature ids and enable flags of TimeShowExtrasEntity into
     * timeshow_enable_table and adds the product link columns.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Rows are gathered in memory first and inserted only after the cursor over the old
            // table is closed.
            List<TimeShowAdInfoEntity> list = new LinkedList<>();
            Cursor cursor = null;
            try {
                Logger.log("TimeShowDatabase", "migrate start");
                // Dropping first means the new table always starts empty, even if a table with
                // that name already exists.
                database.execSQL("drop table if exists timeshow_enable_table");
                // Column types, NOT NULL flags and the two-column primary key must match the
                // expected timeshow_enable_table map in validateMigration, which Room runs after
                // this migration.
                database.execSQL("create table timeshow_enable_table (" +
                        "adSetId INTEGER NOT NULL ," +
                        "adSetType TEXT," +
                        "adInfoId INTEGER  NOT NULL ," +
                        "adInfoType TEXT," +
                        "adInfoEnable INTEGER NOT NULL," +
                        "PRIMARY KEY (adSetId, adInfoId))");
                Logger.log("TimeShowDatabase", "table created");
                cursor = database.query("SELECT * FROM TimeShowExtrasEntity");
                Logger.log("TimeShowDatabase", "cursor count:" + cursor.getCount());
                while (cursor.moveToNext()) {
                    int adSetIdColumnIndex = cursor.getColumnIndex("adSetId");
                    // A row is skipped when the table has no adSetId column or the id is 0, so no
                    // entity is created with set id 0.
                    if (adSetIdColumnIndex == -1) {
                        continue;
                    }
                    long adSetId = cursor.getLong(adSetIdColumnIndex);
                    if (adSetId == 0) {
                        continue;
                    }

                    // Each of the four feature blocks below adds an entity only when both its id
                    // and enable columns exist, so one old row yields between zero and four
                    // entities. Example: a row with adSetId 7, logoId 3 and logoEnable 1 yields
                    // (7, immersive, 3, logo, true).
                    int introOutroIdIndex = cursor.getColumnIndex("introOutroId");
                    int introOutroEnableIndex = cursor.getColumnIndex("introOutroEnable");
                    if (introOutroIdIndex != -1 && introOutroEnableIndex != -1) {
                        long introOutroId = cursor.getLong(introOutroIdIndex);
                        boolean introOutroEnable = cursor.getInt(introOutroEnableIndex) != 0;
                        TimeShowAdInfoEntity entity = new TimeShowAdInfoEntity();
                        entity.setAdSetId(adSetId);
                        // Every migrated entity gets set type immersive; only the info type
                        // differs from block to block.
                        entity.setAdSetType("immersive");
                        entity.setAdInfoId(introOutroId);
                        entity.setAdInfoType("intro_outro");
                        entity.setAdInfoEnable(introOutroEnable);
                        list.add(entity);
                    }

                    int logoIdIndex = cursor.getColumnIndex("logoId");
                    int logoEnableIndex = cursor.getColumnIndex("logoEnable");
                    if (logoIdIndex != -1 && logoEnableIndex != -1) {
                        long logoId = cursor.getLong(logoIdIndex);
                        boolean logoEnable = cursor.getInt(logoEnableIndex) != 0;
                        TimeShowAdInfoEntity entity = new TimeShowAdInfoEntity();
                        entity.setAdSetId(adSetId);
                        entity.setAdSetType("immersive");
                        entity.setAdInfoId(logoId);
                        entity.setAdInfoType("logo");
                        entity.setAdInfoEnable(logoEnable);
                        list.add(entity);
                    }

                    int videoInVideoIdIndex = cursor.getColumnIndex("videoInVideoId");
                    int videoInVideoEnableIndex = cursor.getColumnIndex("videoInVideoEnable");
                    if (videoInVideoIdIndex != -1 && videoInVideoEnableIndex != -1) {
                        long videoInVideoId = cursor.getLong(videoInVideoIdIndex);
                        boolean videoInVideoEnable = cursor.getInt(videoInVideoEnableIndex) != 0;
                        TimeShowAdInfoEntity entity = new TimeShowAdInfoEntity();
                        entity.setAdSetId(adSetId);
                        entity.setAdSetType("immersive");
                        entity.setAdInfoId(videoInVideoId);
                        entity.setAdInfoType("video_on_video");
                        entity.setAdInfoEnable(videoInVideoEnable);
                        list.add(entity);
                    }

                    int livePauseIdIndex = cursor.getColumnIndex("livePauseId");
                    int livePauseEnableIndex = cursor.getColumnIndex("livePauseEnable");
                    if (livePauseIdIndex != -1 && livePauseEnableIndex != -1) {
                        long livePauseId = cursor.getLong(livePauseIdIndex);
                        boolean livePauseEnable = cursor.getInt(livePauseEnableIndex) != 0;
                        TimeShowAdInfoEntity entity = new TimeShowAdInfoEntity();
                        entity.setAdSetId(adSetId);
                        entity.setAdSetType("immersive");
                        entity.setAdInfoId(livePauseId);
                        entity.setAdInfoType("live_pause");
                        entity.setAdInfoEnable(livePauseEnable);
                        list.add(entity);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Reaching this point does not mean the read finished. An exception while reading is
            // swallowed above, and whatever entities were collected before it are still inserted
            // here.
            try {
                database.beginTransaction();
                Logger.log("TimeShowDatabase", "list:" + list.size());
                for (TimeShowAdInfoEntity entity : list) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("adSetId", entity.getAdSetId());
                    contentValues.put("adSetType", entity.getAdSetType());
                    contentValues.put("adInfoId", entity.getAdInfoId());
                    contentValues.put("adInfoType", entity.getAdInfoType());
                    contentValues.put("adInfoEnable", entity.isAdInfoEnable());
                    // CONFLICT_IGNORE keeps the first row for a given (adSetId, adInfoId) pair. If
                    // two features of one set share an id, the one added earlier in the block
                    // order wins: intro_outro, then logo, then video_on_video, then live_pause.
                    database.insert("timeshow_enable_table", SQLiteDatabase.CONFLICT_IGNORE, contentValues);
                }
                // An exception skips this call, so endTransaction rolls back every row inserted so
                // far.
                database.setTransactionSuccessful();
            } catch (Exception ignore) {
            } finally {
                database.endTransaction();
            }

            // The expected TimeShowExtrasEntity map in validateMigration requires these two
            // nullable TEXT columns. They are added outside the transaction above.
            database.execSQL("alter table TimeShowExtrasEntity add productPurchaseLink TEXT");
            database.execSQL("alter table TimeShowExtrasEntity add productVideoLink TEXT");
        }
    };
}
