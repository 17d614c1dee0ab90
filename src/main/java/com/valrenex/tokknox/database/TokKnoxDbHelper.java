/*
 * Keeps the app's SQLite database behind one shared helper instance that getInstance creates
 * lazily under a lock. The platform calls onCreate for a new database and onUpgrade when the
 * stored version is older than DATABASE_VERSION. Creation builds only the calendar-related tables
 * Locations, SubLocations, Teams and Uniforms. An upgrade first drops the messaging, calendar,
 * group and user tables and views, then runs the same creation again, so every upgrade discards
 * the stored rows.
 */
package com.valrenex.tokknox.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokKnoxDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs go through onUpgrade, which drops and recreates
     * the schema and loses its data.
     */
    public static final int DATABASE_VERSION = 39;
    public static final String DATABASE_NAME = "TokKnox.db";

    private static final Object theInstanceLock = new Object();
    private static TokKnoxDbHelper theInstance;

    /**
     * The lock ensures that concurrent first calls build only one helper. The context from the
     * first call is the one kept, and later context arguments are ignored.
     */
    public static TokKnoxDbHelper getInstance(Context context) {
        synchronized (theInstanceLock) {
            if (theInstance == null) {
                theInstance = new TokKnoxDbHelper(context);
            }
        }
        return theInstance;
    }

    private TokKnoxDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Both onCreate and onUpgrade end here, so this is the full schema the database has after
     * either path.
     */
    private void createTables(SQLiteDatabase db) {

        // calendar
        createCalendarsContractTables(db);
    }

    /**
     * Each drop uses IF EXISTS, so the sequence succeeds against any older schema, including
     * objects that were never created.
     */
    private void dropTables(SQLiteDatabase db) {
        // messages
        dropMessagingContractTables(db);

        // calendar
        dropCalendarsContractTables(db);
        dropGroupsContractTables(db);

        // users
        dropUsersContractTables(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first, because the CREATE TABLE statements lack IF NOT EXISTS and
        // would fail on a table that is still present.
        dropTables(db);
        createTables(db);
    }

    protected void dropUsersContractTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Users");
        db.execSQL("DROP TABLE IF EXISTS Organizations");
        db.execSQL("DROP TABLE IF EXISTS BelongsToOrg");
        db.execSQL("DROP TABLE IF EXISTS AdministersOrg");
        db.execSQL("DROP TABLE IF EXISTS HasChildOrg");
        db.execSQL("DROP VIEW IF EXISTS BelongingOrganizations");
        db.execSQL("DROP VIEW IF EXISTS OrganizationUsers");
    }

    /**
     * Creates the calendar related tables.
     *
     * @param db SQL database
     */
    protected void createCalendarsContractTables(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row.
        String sql = "CREATE TABLE Locations(_id INTEGER PRIMARY KEY AUTOINCREMENT, Address TEXT NOT NULL)";
        db.execSQL(sql);
        sql = "CREATE TABLE SubLocations(_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL)";
        db.execSQL(sql);
        sql = "CREATE TABLE Teams(_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL)";
        db.execSQL(sql);
        sql = "CREATE TABLE Uniforms(_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT NOT NULL)";
        db.execSQL(sql);
    }

    /**
     * This also drops Calendars, WritesCalendar, Events and two views that
     * createCalendarsContractTables does not build; when they are absent, IF EXISTS makes those
     * statements no-ops.
     */
    protected void dropCalendarsContractTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Locations");
        db.execSQL("DROP TABLE IF EXISTS SubLocations");
        db.execSQL("DROP TABLE IF EXISTS Calendars");
        db.execSQL("DROP TABLE IF EXISTS WritesCalendar");
        db.execSQL("DROP TABLE IF EXISTS Events");
        db.execSQL("DROP VIEW IF EXISTS WritableCalendars");
        db.execSQL("DROP VIEW IF EXISTS Instances");
        db.execSQL("DROP TABLE IF EXISTS Teams");
        db.execSQL("DROP TABLE IF EXISTS Uniforms");
    }

    protected void dropGroupsContractTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS Groups");
        db.execSQL("DROP TABLE IF EXISTS BelongsToGroup");
        db.execSQL("DROP VIEW IF EXISTS BelongingGroups");
        db.execSQL("DROP VIEW IF EXISTS GroupUsers");
    }

    protected void dropMessagingContractTables(SQLiteDatabase db) {
        db.execSQL("DROP VIEW IF EXISTS ConversationMessages");
        db.execSQL("DROP VIEW IF EXISTS RecentConversations");
        db.execSQL("DROP TABLE IF EXISTS LatestMessages");
        db.execSQL("DROP TABLE IF EXISTS UnreadMessageCounts");
        db.execSQL("DROP TABLE IF EXISTS Attachments");
        db.execSQL("DROP TABLE IF EXISTS Messages");
    }
}
