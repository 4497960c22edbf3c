/*
 * Stores inbound transfer records in an SQLite database with two tables. One table holds a status
 * row per transfer, and the other holds one row per received file, linked to it by inbound_id.
 * open must run before any other method, because it creates the helper and the writable handle
 * they all use. Queries select by inbound_id and deletes by _id, and clearDbTable drops and
 * recreates both tables.
 */
package com.samsung.android.app.FileShareServer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class DbAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_INBOUND_ID = "inbound_id";
    public static final String KEY_SENDER_NAME = "sender_name";
    public static final String KEY_TOTAL_SIZE = "total_size";
    public static final String KEY_TOTAL_COUNT = "total_count";
    public static final String KEY_FAIL_COUNT = "fail_count";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FILE_PATH = "file_path";

    private static final String TAGClass = "DbAdapter";

    private static final String DATABASE_NAME = "inbound_transfer.db";
    private static final String DATABASE_TABLE_1 = "status_tbl";
    private static final String DATABASE_TABLE_2 = "filelist_tbl";
    private static final int DATABASE_VERSION = 1;

    /**
     * The inbound_id column has no unique constraint, so inserting the same transfer twice stores
     * two status rows.
     */
    private static final String DATABASE_CREATE_1 =
            "CREATE TABLE status_tbl (_id integer primary key autoincrement,"
            + "inbound_id integer,"
            + "sender_name text not null,"
            + "total_size long,"
            + "total_count integer,"
            + "fail_count integer,"
            + "status integer"
            + ");";

    private static final String DATABASE_CREATE_2 =
            "CREATE TABLE filelist_tbl (_id integer primary key autoincrement,"
            + "inbound_id integer,"
            + "file_path text not null"
            + ");";

    private Context mContext;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A failed CREATE is only logged, so a broken schema shows up later as insert or query
            // errors.
            try {
                db.execSQL(DATABASE_CREATE_1);
                db.execSQL(DATABASE_CREATE_2);
            } catch (Exception e) {
                DLog.e(TAGClass, "onCreate", "exception " + e);
            }
        }

        /**
         * An upgrade discards all stored rows and rebuilds the empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
            onCreate(db);
        }
    }

    public DbAdapter(Context ctx) {
        this.mContext = ctx;
    }

    public DbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mContext);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // After this, mDb is closed but not cleared, so open must be called again before further
        // use.
        mDbHelper.close();
        mDb.close();
    }

    /**
     * Writes one status row and then one filelist row per file, all tagged with the same inbound
     * ID. Each insert's return value is ignored, and the inserts are not wrapped in a transaction.
     */
    public void insertInboundInfo(InboundInfo inboundInfo) {

        ContentValues initialValuesStatus = new ContentValues();

        initialValuesStatus.put(KEY_INBOUND_ID, inboundInfo.getInboundID());
        initialValuesStatus.put(KEY_SENDER_NAME, inboundInfo.getSenderName());
        initialValuesStatus.put(KEY_TOTAL_SIZE, inboundInfo.getTotalSize());
        initialValuesStatus.put(KEY_TOTAL_COUNT, inboundInfo.getTotalCount());
        initialValuesStatus.put(KEY_FAIL_COUNT, inboundInfo.getTotalFailedCount());
        initialValuesStatus.put(KEY_STATUS, inboundInfo.getCurrentStatus());

        mDb.insert(DATABASE_TABLE_1, null, initialValuesStatus);
        // Clears the values so the status columns don't carry over into the filelist inserts,
        // which share this ContentValues object.
        initialValuesStatus.clear();

        for (File file : inboundInfo.getFileList()) {
            initialValuesStatus.put(KEY_INBOUND_ID, inboundInfo.getInboundID());
            initialValuesStatus.put(KEY_FILE_PATH, file.getAbsolutePath());

            mDb.insert(DATABASE_TABLE_2, null, initialValuesStatus);
            initialValuesStatus.clear();
        }

    }

    /**
     * Deletes by the row's own _id, not by inbound_id. It returns true only if a row matched.
     */
    public boolean deleteStatusInfo(long rowId) {
        return mDb.delete(DATABASE_TABLE_1, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean deleteReceivedFileInfo(long rowId) {
        return mDb.delete(DATABASE_TABLE_2, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Unlike onUpgrade, this works on the already open mDb, and it empties both tables while
     * keeping them usable.
     */
    public void clearDbTable() {
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_1);
        mDb.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_2);
        mDb.execSQL(DATABASE_CREATE_1);
        mDb.execSQL(DATABASE_CREATE_2);
    }

    /**
     * For an inboundId of 7, the selection is "inbound_id=7". The cursor is already moved to its
     * first row, and it is empty when no row matches. The caller must close it.
     */
    public Cursor queryStatusInfo(int inboundId) {
        Cursor mCursor =
                mDb.query(DATABASE_TABLE_1, null, KEY_INBOUND_ID + "=" + inboundId,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor queryReceivedFileInfo(int inboundId) {
        Cursor mCursor =
                mDb.query(DATABASE_TABLE_2, null, KEY_INBOUND_ID + "=" + inboundId,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
}
