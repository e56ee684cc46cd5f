/*
 * Keeps feedback that could not be sent in a local SQLite table and retries it later.
 * sendOrStoreFeedback calls a_2.a once and, when it returns false, inserts the package, version
 * and text as a row through the FeedBackStore singleton. flushInBackground runs on a ThreadUtils
 * worker, loads every stored row, calls a_2.a for each and deletes only rows for which it returned
 * true, so the rest remain for the next flush. SQLite errors are caught inside the store and
 * logged only when DebugConfig.debug is set, so callers never see them.
 */
package com.dorvito.screen.recorder.main.settings.feedback;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvito.screen.recorder.config.DebugConfig;
import com.dorvito.screen.recorder.utils.Logger;
import com.dorvito.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;

public class FeedBackUtils {

    static void flushPendingRecords(Context context) {
        uploadPendingRecords(context);
    }

    // Sends the feedback; if sending fails it is stored locally for a later retry
    public static boolean sendOrStoreFeedback(Context context, String appPackage, String version, String info) {
        // The boolean result picks the path: true returns at once, false saves the same three
        // values as a new row and still returns false to the caller.
        boolean feedbackSubmitSuccess = com.dianxinos.dxservice.core.a_2.a(context, appPackage, version, info, null);
        if (!feedbackSubmitSuccess) {
            FeedBackStore.getInstance(context).saveRecord(appPackage, version, info);
        }
        return feedbackSubmitSuccess;
    }

    /**
     * Fields follow the table's column order: recordId is _id, then app_name, app_version and
     * message.
     */
    static class FeedBackRecord {
        int recordId;
        String appName;
        String appVersion;
        String message;
    }

    static class FeedBackStore {

        private FeedBackStore() {
        }

        private static FeedBackStore instance;

        private FeedBackDbHelper dbHelper;

        /**
         * The helper gets the application context, so the singleton holds no Activity; the first
         * caller creates the database helper and later calls return that same instance whatever
         * context they pass.
         */
        public static FeedBackStore getInstance(Context context) {
            context = context.getApplicationContext();
            if (instance == null) {
                synchronized (FeedBackStore.class) {
                    if (instance == null) {
                        instance = new FeedBackStore();
                        // Database file "details" at schema version 1; the table is created by
                        // FeedBackDbHelper.onCreate on first open.
                        instance.dbHelper = new FeedBackDbHelper(context, "details", null, 1);
                    }
                }
            }
            return instance;
        }

        public void saveRecord(String appName, String appVersion, String message) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db == null) {
                    return;
                }
                // Values are bound as arguments rather than joined into the SQL text, and _id is
                // assigned by SQLite through AUTOINCREMENT.
                db.execSQL("INSERT INTO Easy (app_name,app_version,message) values (?,?,?)",
                        new Object[]{appName, appVersion, message});
            } catch (SQLiteException e) {
                // A failed insert is swallowed here, so the feedback is neither sent nor kept.
                if (DebugConfig.debug) {
                    Logger.error("FeedBackUtils", "SQLiteDiskIOException:", e);
                }
            }
        }

        // Returns null if the database cannot be opened; on a later read error returns the records read so far
        public ArrayList<FeedBackRecord> loadRecords() {
            SQLiteDatabase db = null;
            Cursor c = null;
            ArrayList<FeedBackRecord> res = null;
            try {
                db = dbHelper.getReadableDatabase();
                if (db == null) {
                    return null;
                }

                res = new ArrayList<>();
                // Queries all columns with no filter or order; the indices below follow the CREATE
                // TABLE order 0 _id, 1 app_name, 2 app_version, 3 message.
                c = db.query("Easy", null, null, null, null, null, null);

                while (c.moveToNext()) {
                    FeedBackRecord record = new FeedBackRecord();
                    record.recordId = c.getInt(0);
                    record.appName = c.getString(1);
                    record.appVersion = c.getString(2);
                    record.message = c.getString(3);
                    res.add(record);
                }

                return res;
            } catch (SQLiteException e) {
                if (DebugConfig.debug) {
                    Logger.error("FeedBackUtils", "SQLiteDiskIOException:", e);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return res;
        }

        public void deleteRecord(int recordId) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (db == null) {
                    return;
                }
                // Matches the _id read by loadRecords, passed as a string argument; an id with no
                // row deletes nothing.
                db.delete("Easy", "_id = ?", new String[]{String.valueOf(recordId)});
            } catch (SQLiteException e) {
                if (DebugConfig.debug) {
                    Logger.error("FeedBackUtils", "SQLiteDiskIOException:", e);
                }
            }
        }

        static class FeedBackDbHelper extends SQLiteOpenHelper {

            private FeedBackDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the database file is first created, then the table is
                // built with the autoincrement _id that deleteRecord matches.
                db.execSQL("DROP TABLE IF EXISTS Easy;");
                db.execSQL("CREATE TABLE IF NOT EXISTS Easy (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_name TEXT, app_version TEXT, message TEXT )");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        }
    }

    /**
     * Returns immediately; the load-and-resend work runs on the ThreadUtils executor with the
     * given context.
     */
    public static void flushInBackground(final Context context) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                flushPendingRecords(context);
            }
        });
    }

    // Re-sends stored feedback and deletes each record that was sent successfully
    private static void uploadPendingRecords(Context context) {
        FeedBackStore store = FeedBackStore.getInstance(context);

        ArrayList<FeedBackRecord> records = store.loadRecords();

        // Nothing to send when the database could not be opened (null) or no rows are stored.
        if (records == null || records.size() == 0) {
            return;
        }

        Logger.info("FeedBackUtils", "FeedBack record size:" + records.size());
        try {
            for (FeedBackRecord record : records) {
                // Each record is tried once per flush; a false result leaves its row for the next
                // flush, and an exception ends the loop while rows already deleted stay deleted.
                boolean success = com.dianxinos.dxservice.core.a_2.a(context, record.appName, record.appVersion, record.message, null);
                if (success) {
                    store.deleteRecord(record.recordId);
                }
            }
        } catch (Exception ignored) {

        }
    }
}
