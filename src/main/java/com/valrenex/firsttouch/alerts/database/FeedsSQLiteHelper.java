/*
 * Opens the FeedsCache.db database through a single helper per process and creates the Feeds table
 * with its creation-time index. onCreate runs only when the database file does not exist yet.
 */
package com.valrenex.firsttouch.alerts.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

public class FeedsSQLiteHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "FeedsCache.db";

    private static FeedsSQLiteHelper theInstance;

    private FeedsSQLiteHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized, so concurrent first calls still create one helper. Only the context from the
     * first call is used; contexts passed later are ignored.
     */
    public static synchronized FeedsSQLiteHelper getInstance(@NonNull Context context) {
        if (theInstance == null) {
            theInstance = new FeedsSQLiteHelper(context);
        }
        return theInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // MessageId is UNIQUE, so inserting a second row with the same message id is rejected as a
        // constraint violation unless the insert names a conflict algorithm.
        String sql = "CREATE TABLE " + FeedsContract.TABLE_NAME + "(" +
                "_ID INTEGER PRIMARY KEY, " +
                FeedsContract.Columns.MESSAGE_ID + " TEXT UNIQUE NOT NULL, " +
                FeedsContract.Columns.ORG_ID + " TEXT NOT NULL, " +
                FeedsContract.Columns.GROUP_ID + " TEXT NOT NULL, " +
                FeedsContract.Columns.CREATED_TIME + " INTEGER NOT NULL, " +
                FeedsContract.Columns.JSON_MESSAGE + " TEXT NOT NULL" +
                ")";
        db.execSQL(sql);

        // Lets queries that sort or filter on CreatedTime use an index instead of scanning the
        // table.
        sql = "CREATE INDEX IndexCreatedTime ON " + FeedsContract.TABLE_NAME + "(" +
                FeedsContract.Columns.CREATED_TIME +
                ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
