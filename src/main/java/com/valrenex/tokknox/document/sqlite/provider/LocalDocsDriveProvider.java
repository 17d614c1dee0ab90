/*
 * Serves the media and document tables through ContentResolver URIs. onCreate registers four URI
 * patterns: one for each table and one for a single row of each table by numeric id. query,
 * insert, update and delete switch on the matched code and run on the shared DocsDbHelper
 * database. Each returned cursor is tied to a notification URI. Each successful write notifies the
 * table URI, plus the row URI for id-based writes, so observers such as CursorLoaders re-query.
 */
package com.valrenex.tokknox.document.sqlite.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.valrenex.tokknox.document.sqlite.model.DocsDbHelper;
import com.valrenex.tokknox.model.Authority;

public class LocalDocsDriveProvider extends ContentProvider
{

	// Match codes for the URIs handled by this content provider.
	private static final int MEDIA = 3;
	private static final int MEDIA_ID = 4;
	private static final int DOCUMENTS = 1;
	private static final int DOCUMENTS_ID = 2;
	/**
	 * Static, so it is built once per process from the context and the "docs" suffix; its get()
	 * supplies the authority the matcher uses.
	 */
	private static Authority AUTHORITY;

	private UriMatcher uriMatcher;

	@Override
	public String getType(Uri uri)
	{
		String result;
		// Table URIs get a dir MIME type and row URIs an item type, each with "vnd." followed by
		// the table's content URI; an unmatched URI falls back to a fixed dir type.
		switch (uriMatcher.match(uri))
		{
			case MEDIA:
				result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DocsContract.Media.getContentUri(getContext()).toString();
				break;

			case MEDIA_ID:
				result = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DocsContract.Media.getContentUri(getContext()).toString();
				break;

			case DOCUMENTS:
				result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + DocsContract.Document.getContentUri(getContext()).toString();
				break;

			case DOCUMENTS_ID:
				result = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + DocsContract.Document.getContentUri(getContext()).toString();
				break;

			default:
				result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.valrenex.tokknox.provider.docs";
				break;
		}

		return result;
	}

	@Override
	public boolean onCreate()
	{
		Context context = getContext();
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		if (null == AUTHORITY)
			AUTHORITY = new Authority(context, "docs");
		String authority = AUTHORITY.get();

		// "#" matches only a numeric segment, so media/7 maps to MEDIA_ID and media/abc matches
		// nothing.
		uriMatcher.addURI(authority, DocsContract.Media.TABLE_NAME, MEDIA);
		uriMatcher.addURI(authority, DocsContract.Media.TABLE_NAME + "/#", MEDIA_ID);

		uriMatcher.addURI(authority, DocsContract.Document.TABLE_NAME, DOCUMENTS);
		uriMatcher.addURI(authority, DocsContract.Document.TABLE_NAME + "/#", DOCUMENTS_ID);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Query the table using the DocsDbHelper, and set the notification Uri so that
		// the user knows when it has changed, which might be used by CursorLoaders.
		Cursor result = null;
		// An unmatched URI falls through every case and null is returned.
		switch (uriMatcher.match(uri))
		{
			case MEDIA:
			{
				result = DocsDbHelper.getInstance(getContext()).getReadableDatabase().query(
					DocsContract.Media.TABLE_NAME,
					projection, selection, selectionArgs, null, null, sortOrder);

				if (null != result)
					result.setNotificationUri(getContext().getContentResolver(), DocsContract.Media.getContentUri(getContext()));
				break;
			}

			case MEDIA_ID:
			{
				// For a row URI the caller's selection and arguments are ignored; the last path
				// segment, e.g. "7" in media/7, is bound as the _id.
				String[] mySelectionArgs = {uri.getLastPathSegment()};

				result = DocsDbHelper.getInstance(getContext()).getReadableDatabase().query(
					DocsContract.Media.TABLE_NAME,
					projection, DocsContract.Media._ID + " = ?", mySelectionArgs, null, null, sortOrder);

				if (null != result)
					result.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}

			case DOCUMENTS:
			{
				result = DocsDbHelper.getInstance(getContext()).getReadableDatabase().query(
					DocsContract.Document.TABLE_NAME,
					projection, selection, selectionArgs, null, null, sortOrder);

				if (null != result)
					result.setNotificationUri(getContext().getContentResolver(), DocsContract.Document.getContentUri(getContext()));
				break;
			}

			case DOCUMENTS_ID:
			{
				String[] mySelectionArgs = {uri.getLastPathSegment()};

				result = DocsDbHelper.getInstance(getContext()).getReadableDatabase().query(
					DocsContract.Document.TABLE_NAME,
					projection, DocsContract.Document._ID + " = ?", mySelectionArgs, null, null, sortOrder);

				if (null != result)
					result.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Insert a new row into the table using the DocDbHelper, and notify users that the data has changed.
		Uri result = null;
		// Only table URIs accept inserts; a row URI or unmatched URI returns null without writing.
		switch (uriMatcher.match(uri))
		{
			case MEDIA:
			{
				long rowId = DocsDbHelper.getInstance(getContext()).getWritableDatabase().insert(DocsContract.Media.TABLE_NAME, null, values);
				// insert returns -1 when the row was not written, and then nothing is notified and
				// null is returned.
				if (-1 != rowId)
				{
					// The new row's URI is the table URI with the row id appended, e.g. row 12
					// gives .../media/12.
					result = ContentUris.withAppendedId(DocsContract.Media.getContentUri(getContext()), rowId);
					getContext().getContentResolver().notifyChange(DocsContract.Media.getContentUri(getContext()), null);
				}
				break;
			}

			case DOCUMENTS:
			{
				long rowId = DocsDbHelper.getInstance(getContext()).getWritableDatabase().insert(DocsContract.Document.TABLE_NAME, null, values);
				if (-1 != rowId)
				{
					result = ContentUris.withAppendedId(DocsContract.Document.getContentUri(getContext()), rowId);
					getContext().getContentResolver().notifyChange(DocsContract.Document.getContentUri(getContext()), null);
				}
				break;
			}
		}

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Update the table using the DocDbHelper, and notify users that the data has changed.
		int rowsUpdated = 0;
		switch (uriMatcher.match(uri))
		{
			case MEDIA:
			{
				rowsUpdated = DocsDbHelper.getInstance(getContext()).getWritableDatabase().update(DocsContract.Media.TABLE_NAME, values, selection, selectionArgs);
				// Observers are notified only when at least one row changed.
				if (rowsUpdated > 0)
					getContext().getContentResolver().notifyChange(DocsContract.Media.getContentUri(getContext()), null);
				break;
			}

			case MEDIA_ID:
			{
				String[] mySelectionArgs = {uri.getLastPathSegment()};
				rowsUpdated = DocsDbHelper.getInstance(getContext()).getWritableDatabase().update(DocsContract.Media.TABLE_NAME, values, DocsContract.Media._ID + " = ?", mySelectionArgs);
				if (rowsUpdated > 0)
				{
					getContext().getContentResolver().notifyChange(DocsContract.Media.getContentUri(getContext()), null);
					// Both URIs are notified so that observers of the table and observers of just
					// this row both see the change.
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			}

			case DOCUMENTS:
			{
				rowsUpdated = DocsDbHelper.getInstance(getContext()).getWritableDatabase().update(DocsContract.Document.TABLE_NAME, values, selection, selectionArgs);
				if (rowsUpdated > 0)
					getContext().getContentResolver().notifyChange(DocsContract.Document.getContentUri(getContext()), null);
				break;
			}

			case DOCUMENTS_ID:
			{
				String[] mySelectionArgs = {uri.getLastPathSegment()};
				rowsUpdated = DocsDbHelper.getInstance(getContext()).getWritableDatabase().update(DocsContract.Document.TABLE_NAME, values, DocsContract.Document._ID + " = ?", mySelectionArgs);
				if (rowsUpdated > 0)
				{
					getContext().getContentResolver().notifyChange(DocsContract.Document.getContentUri(getContext()), null);
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			}
		}

		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Delete the row(s) from the table using the DocDbHelper, and notify users that the data has changed.
		int rowsDeleted = 0;
		// Deletes follow the same scheme as updates: the caller's selection for table URIs, the id
		// from the path for row URIs, and 0 rows for unmatched URIs.
		switch (uriMatcher.match(uri))
		{
			case MEDIA:
			{
				rowsDeleted = DocsDbHelper.getInstance(getContext()).getWritableDatabase().delete(DocsContract.Media.TABLE_NAME, selection, selectionArgs);
				if (rowsDeleted > 0)
					getContext().getContentResolver().notifyChange(DocsContract.Media.getContentUri(getContext()), null);
				break;
			}

			case MEDIA_ID:
			{
				String[] mySelectionArgs = {uri.getLastPathSegment()};
				rowsDeleted = DocsDbHelper.getInstance(getContext()).getWritableDatabase().delete(DocsContract.Media.TABLE_NAME, DocsContract.Media._ID + " = ?", mySelectionArgs);
				if (rowsDeleted > 0)
				{
					getContext().getContentResolver().notifyChange(DocsContract.Media.getContentUri(getContext()), null);
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			}

			case DOCUMENTS:
			{
				rowsDeleted = DocsDbHelper.getInstance(getContext()).getWritableDatabase().delete(DocsContract.Document.TABLE_NAME, selection, selectionArgs);
				if (rowsDeleted > 0)
					getContext().getContentResolver().notifyChange(DocsContract.Document.getContentUri(getContext()), null);
				break;
			}

			case DOCUMENTS_ID:
			{
				String[] mySelectionArgs = {uri.getLastPathSegment()};
				rowsDeleted = DocsDbHelper.getInstance(getContext()).getWritableDatabase().delete(DocsContract.Document.TABLE_NAME, DocsContract.Document._ID + " = ?", mySelectionArgs);
				if (rowsDeleted > 0)
				{
					getContext().getContentResolver().notifyChange(DocsContract.Document.getContentUri(getContext()), null);
					getContext().getContentResolver().notifyChange(uri, null);
				}
				break;
			}
		}

		return rowsDeleted;
	}
}
