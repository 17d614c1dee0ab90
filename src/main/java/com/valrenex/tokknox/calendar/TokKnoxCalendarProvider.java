/*
 * Exposes two SQLite tables, Locations and SubLocations, through a content provider whose URI
 * patterns are built in onCreate from an authority shared across the process. Query, insert and
 * delete each match the URI against those patterns and then run against the shared database
 * helper. A trailing number in the URI becomes an _id filter. Writes that change rows notify the
 * table's collection URI, and query cursors register for notifications so observers see those
 * changes.
 */
package com.valrenex.tokknox.calendar;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.valrenex.tokknox.calendar.provider.CalendarsContract;
import com.valrenex.tokknox.database.TokKnoxDbHelper;
import com.valrenex.tokknox.model.Authority;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class TokKnoxCalendarProvider extends ContentProvider {
	private static final String TAG = "TokKnoxCalendarProvider";
	
	/**
	 * These are the codes uriMatcher returns. Each table has a collection code and a single-row
	 * code, and every switch below branches on them.
	 */
	protected static final int LOCATION = 1;
	protected static final int LOCATION_ID = 2;
	
	protected static final int SUBLOCATION = 10;
	protected static final int SUBLOCATION_ID = 11;
	
	/**
	 * This field is shared by all instances in the process and is created only by the first
	 * onCreate, so getAuthority returns null until a provider has been created.
	 */
	protected static Authority AUTHORITY;
	private UriMatcher uriMatcher;
	
	public static Authority getAuthority() {
		return AUTHORITY;
	}
	
	@Override
	public boolean onCreate() {
		Context context = getContext();
		
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		if( AUTHORITY == null ) {
			AUTHORITY = new Authority(context, "calendar");
		}
		String auth = AUTHORITY.get();
		
		uriMatcher.addURI(auth, "Locations", LOCATION);
		// The "#" wildcard matches only a numeric segment. Locations/42 yields LOCATION_ID, while
		// Locations/abc matches nothing and falls to each method's default branch.
		uriMatcher.addURI(auth, "Locations/#", LOCATION_ID);
		
		uriMatcher.addURI(auth, "SubLocations", SUBLOCATION);
		uriMatcher.addURI(auth, "SubLocations/#", SUBLOCATION_ID);
		
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getWritableDatabase();
		int count = 0;
		Uri notifyUri = null;
		
		// An unmatched URI leaves count at 0 and notifyUri null, so the call only logs and
		// notifies nobody.
		switch (uriMatcher.match(uri)) {
		case LOCATION:
			count = db.delete("Locations", selection, selectionArgs);
			notifyUri = CalendarsContract.Locations.getContentUri(getContext());
			break;
		case LOCATION_ID:
			// For an ID URI the caller's selection and arguments are ignored. Locations/42 deletes
			// with "_id = ?" bound to "42".
			String id = uri.getLastPathSegment();
			String[] selArgs = new String[] {id};
			count = db.delete("Locations", "_id = ?", selArgs);
			notifyUri = CalendarsContract.Locations.getContentUri(getContext());
			break;
		case SUBLOCATION:
			count = db.delete("SubLocations", selection, selectionArgs);
			notifyUri = CalendarsContract.SubLocations.getContentUri(getContext());
			break;
		case SUBLOCATION_ID:
			id = uri.getLastPathSegment();
			selArgs = new String[] {id};
			count = db.delete("SubLocations", "_id = ?", selArgs);
			notifyUri = CalendarsContract.SubLocations.getContentUri(getContext());
			break;
		default:
			TokKnoxLog.w(TAG, "Failed to delete due to unrecognized URI: %s", uri.toString());
			break;
		}
		
		// Observers hear about a delete only when at least one row was removed, and always on the
		// collection URI, even for a single-row delete.
		if( count > 0 && notifyUri != null) {
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch( uriMatcher.match(uri) ) {
		
		case LOCATION:
			// The MIME subtype is "vnd." followed by the full content URI string. The whole table
			// gets the dir base type and an ID URI gets the item base type.
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CalendarsContract.Locations.getContentUri(getContext()).toString();
			break;
		case LOCATION_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CalendarsContract.Locations.getContentUri(getContext()).toString();
			break;
		case SUBLOCATION:
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + CalendarsContract.SubLocations.getContentUri(getContext()).toString();
			break;
		case SUBLOCATION_ID:
			type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + CalendarsContract.SubLocations.getContentUri(getContext()).toString();
			break;
		default:
			// An unmatched URI still gets a type rather than null: a fixed directory type.
			type = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + "vnd.com.valrenex.tokknox.provider.calendar";
			break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getWritableDatabase();
		Uri result = null;
		// SQLiteDatabase.insert returns -1 on error, so -1 here means nothing was inserted and the
		// method returns null.
		long id = -1;
		
		switch( uriMatcher.match(uri)) {
		
		case LOCATION:
			id = db.insert("Locations", null, values);
			if (id != -1) {
				// The returned URI is the collection URI with the new row ID appended; row 7 gives
				// .../Locations/7, which LOCATION_ID will match.
				result = ContentUris.withAppendedId(
						CalendarsContract.Locations.getContentUri(getContext()), id);
				getContext().getContentResolver().notifyChange(
						CalendarsContract.Locations.getContentUri(getContext()), null);
			}
			break;
		case SUBLOCATION:
			id = db.insert("SubLocations", null, values);
			if (id != -1) {
				result = ContentUris.withAppendedId(
						CalendarsContract.SubLocations.getContentUri(getContext()), id);
				getContext().getContentResolver().notifyChange(
						CalendarsContract.SubLocations.getContentUri(getContext()), null);
			}
			break;
		// Only collection URIs accept inserts, so an ID URI such as Locations/7 lands here and
		// gets null back.
		default:
			TokKnoxLog.w(TAG, "Failed to insert due to unrecognized URI: %s", uri.toString());
			break;
		}
		return result;
	}

	@SuppressLint("NewApi")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	
		// A matched table yields a cursor and an unmatched URI yields null.
		SQLiteDatabase db = TokKnoxDbHelper.getInstance(getContext()).getReadableDatabase();
		Cursor result = null;
		
		switch (uriMatcher.match(uri)) {
		case LOCATION:
			result = db.query( "Locations", projection, selection, selectionArgs, null, null, sortOrder);
			if (result != null ) {
				result.setNotificationUri(getContext().getContentResolver(), CalendarsContract.Locations.getContentUri(getContext()));
			}
			break;
		case LOCATION_ID:
			// The URI's numeric segment replaces both selection and selectionArgs, so any filter
			// the caller passed is dropped.
			String id = uri.getLastPathSegment();
			selectionArgs = new String[] { id };
			selection = "_id = ?";
			result = db.query("Locations", projection, selection, selectionArgs, null, null, sortOrder);
			if (result != null) {
				// Single-row cursors watch their own item URI, while the table cursors watch the
				// collection URI.
				result.setNotificationUri(getContext().getContentResolver(), uri);
			}
			break;
		case SUBLOCATION:
			result = db.query( "SubLocations", projection, selection, selectionArgs, null, null, sortOrder);
			if (result != null ) {
				result.setNotificationUri(getContext().getContentResolver(), CalendarsContract.SubLocations.getContentUri(getContext()));
			}
			break;
		case SUBLOCATION_ID:
			id = uri.getLastPathSegment();
			selectionArgs = new String[] {id};
			selection = "_id = ?";
			result = db.query("SubLocations", projection, selection, selectionArgs, null, null, sortOrder);
			if (result != null) {
				result.setNotificationUri(getContext().getContentResolver(), uri);
			}
			break;
			
		default:
			TokKnoxLog.w(TAG, "Failed to query due to unrecognized URI: %s", uri.toString());
			break;
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		
		// No URI is routed to an update, so every call logs a warning and returns 0.
		switch (uriMatcher.match(uri)) {
		
		default:
			TokKnoxLog.w(TAG, "Failed to update due to unrecognized URI: %s", uri.toString());
			break;
		}
		
		return count;
	}

}
