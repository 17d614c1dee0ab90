/*
 * Serves two app-specific tables, Teams and Uniforms, through this content provider, and hands
 * every other URI to the calendar provider it extends. Each CRUD method matches the URI against
 * four patterns (a whole table, or one row by numeric id) built in onCreate, so onCreate must run
 * before any other call. Matched operations go straight to the SQLite database from the shared
 * TokKnoxDbHelper instance. Successful inserts and deletes notify the table's content URI, and
 * query cursors are registered on a URI so observers can refresh.
 */
package com.valrenex.gps.calendar.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.tokknox.calendar.TokKnoxCalendarProvider;
import com.valrenex.tokknox.database.TokKnoxDbHelper;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class GpsCalendarProvider extends TokKnoxCalendarProvider {
    private static final String TAG = "GpsCalendarProvider";
    /**
     * Built per instance in onCreate, with the authority read from AUTHORITY; until then it is
     * null and every CRUD call would fail.
     */
    private UriMatcher URI_MATCHER;

    // GPS only tables below ----------------------------------------------------
    protected static final int TEAM = 0;
    /**
     * The codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1); the
     * gap between the team and uniform pairs has no effect on matching.
     */
    protected static final int TEAM_ID = 1;
    protected static final int UNIFORM = 20;
    protected static final int UNIFORM_ID = 21;

    @Override
    public boolean onCreate() {
        super.onCreate();
        // The authority comes from the parent provider, so these patterns live under the same
        // authority as the library's own URIs.
        final String authority = AUTHORITY.get();
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(authority, "Teams", TEAM);
        // "#" matches only a numeric segment, so "Teams/7" gives TEAM_ID while "Teams/abc" matches
        // nothing here and reaches the superclass.
        URI_MATCHER.addURI(authority, "Teams/#", TEAM_ID);
        URI_MATCHER.addURI(authority, "Uniforms", UNIFORM);
        URI_MATCHER.addURI(authority, "Uniforms/#", UNIFORM_ID);
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Both tables share the writable database owned by the library's helper singleton.
        SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getWritableDatabase();
        int rowsDeleted = 0;
        Uri notifUri = null;

        switch (URI_MATCHER.match(uri)) {
            case TEAM:
                rowsDeleted = db.delete("Teams", selection, selectionArgs);
                notifUri = GpsCalendarContract.Teams.getContentUri(getContext());
                break;
            case UNIFORM:
                rowsDeleted = db.delete("Uniforms", selection, selectionArgs);
                notifUri = GpsCalendarContract.Uniforms.getContentUri(getContext());
                break;

            case TEAM_ID:
                // For "Teams/7" the last segment "7" is bound to "_id = ?", and any caller
                // selection is ignored, so at most one row is removed.
                String[] idSelectionArgs = { uri.getLastPathSegment() };
                rowsDeleted = db.delete("Teams", "_id = ?", idSelectionArgs);
                notifUri = GpsCalendarContract.Teams.getContentUri(getContext());
                break;
            case UNIFORM_ID:
                // Reuses the array variable declared in the TEAM_ID case, since all switch cases
                // share one scope.
                idSelectionArgs = new String[]{ uri.getLastPathSegment() };
                rowsDeleted = db.delete("Uniforms", "_id = ?", idSelectionArgs);
                notifUri = GpsCalendarContract.Uniforms.getContentUri(getContext());
                break;

            default:
                // Not one of the URIs known supported by GPS here. Let the library handle it.
                rowsDeleted = super.delete(uri, selection, selectionArgs);
                return rowsDeleted;
        }

        // A delete that matched no rows sends no notification, so observers are not woken for
        // nothing.
        if ((rowsDeleted > 0) && (notifUri != null))
            getContext().getContentResolver().notifyChange(notifUri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        switch (URI_MATCHER.match(uri)) {
            case TEAM:
                // Builds the MIME type from the full content URI string, with ".dir" for a whole
                // table and ".item" for a single row.
                type = "vnd.android.cursor.dir/vnd." + GpsCalendarContract.Teams.getContentUri(getContext()).toString();
                break;
            case UNIFORM:
                type = "vnd.android.cursor.dir/vnd." + GpsCalendarContract.Uniforms.getContentUri(getContext()).toString();
                break;

            case TEAM_ID:
                type = "vnd.android.cursor.item/vnd." + GpsCalendarContract.Teams.getContentUri(getContext()).toString();
                break;
            case UNIFORM_ID:
                type = "vnd.android.cursor.item/vnd." + GpsCalendarContract.Uniforms.getContentUri(getContext()).toString();
                break;

            default:
                // Not one of the URIs known supported by GPS here. Let the library handle it.
                type = super.getType(uri);
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getWritableDatabase();
        // db.insert returns -1 on failure; in that case newUri stays null, null is returned and no
        // change is announced.
        long newId = -1;
        Uri newUri = null;
        Uri refUri = null;

        switch (URI_MATCHER.match(uri)) {
            case TEAM:
                newId = db.insert("Teams", null, values);
                if (newId != -1) {
                    // For a new row with id 12 this gives the Teams content URI with "/12"
                    // appended, which callers can use to query that row.
                    newUri = ContentUris.withAppendedId(GpsCalendarContract.Teams.getContentUri(getContext()), newId);
                    refUri = GpsCalendarContract.Teams.getContentUri(getContext());
                }
                break;
            case UNIFORM:
                newId = db.insert("Uniforms", null, values);
                if (newId != -1) {
                    newUri = ContentUris.withAppendedId(GpsCalendarContract.Uniforms.getContentUri(getContext()), newId);
                    refUri = GpsCalendarContract.Uniforms.getContentUri(getContext());
                }
                break;

            // Inserting into a URI that already names a row id is refused: the attempt is logged
            // and null is returned without touching the database.
            case TEAM_ID:
                TokKnoxLog.e(TAG, "Directly insert with a given team ID of %s using URI of %s is not supported.", uri.getLastPathSegment(), uri.toString());
                return null;
            case UNIFORM_ID:
                TokKnoxLog.e(TAG, "Directly insert with a given uniform ID of %s using URI of %s is not supported.", uri.getLastPathSegment(), uri.toString());
                return null;

            default:
                // Not one of the URIs known supported by GPS here. Let the library handle it.
                newUri = super.insert(uri, values);
                return newUri;
        }

        if ((newUri != null) && (refUri != null))
            getContext().getContentResolver().notifyChange(refUri, null);
        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Queries need only the readable database from the same helper.
        SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getReadableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case TEAM:
                cursor = db.query("Teams", projection, selection, selectionArgs, null, null, sortOrder);
                // Collection cursors watch the table's content URI, which is the URI that inserts
                // and deletes notify.
                if (cursor != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), GpsCalendarContract.Teams.getContentUri(getContext()));
                break;
            case UNIFORM:
                cursor = db.query("Uniforms", projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null)
                    cursor.setNotificationUri(getContext().getContentResolver(), GpsCalendarContract.Uniforms.getContentUri(getContext()));
                break;

            case TEAM_ID:
                String[] idSelectionArgs = { uri.getLastPathSegment() };
                cursor = db.query("Teams", projection, "_id = ?", idSelectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    // Single-row cursors watch the request URI itself, for example "Teams/7", not
                    // the table URI.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;
            case UNIFORM_ID:
                idSelectionArgs = new String[]{ uri.getLastPathSegment() };
                cursor = db.query("Uniforms", projection, "_id = ?", idSelectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;

            default:
                // Unmatched URIs return the library's cursor directly, with whatever notification
                // setup the superclass gives it.
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rowsUpdated = 0;

        switch (URI_MATCHER.match(uri)) {
            case TEAM: // no break
            case TEAM_ID: // no break
            case UNIFORM: // no break
            case UNIFORM_ID:
            break;

            // Unmatched URIs are updated by the library provider, and its row count is returned.
            default:
                // Not one of the URIs known supported by GPS here. Let the library handle it.
                rowsUpdated = super.update(uri, values, selection, selectionArgs);
                break;
        }

        return rowsUpdated;
    }
}
