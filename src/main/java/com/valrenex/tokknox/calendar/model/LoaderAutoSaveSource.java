/*
 * Implements AutoSaveSource with an Android CursorLoader. loadSavedStrings packs the content URI
 * and column name into a Bundle and restarts loader 0. onCreateLoader queries the _id and that
 * column, sorted ascending. onLoadFinished turns the rows into SavedData and passes them to
 * listeners through notifySavedStringsLoaded.
 */
package com.valrenex.tokknox.calendar.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

public class LoaderAutoSaveSource extends BaseAutoSaveSource implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private LoaderManager loaderMgr;

    public LoaderAutoSaveSource(Context context, LoaderManager loaderMgr) {
        // Keeps the application context instead of the given one, so the loader never holds a
        // shorter-lived context such as an activity.
        this.context = context.getApplicationContext();
        this.loaderMgr = loaderMgr;
    }

    @Override
    public void loadSavedStrings(String contentUri, String columnName) {
        Bundle args = new Bundle();
        args.putString("contentUri", contentUri);
        args.putString("columnName", columnName);
        // restartLoader discards any existing loader 0, so each call runs a fresh query with the
        // new URI and column; initLoader would reuse the old one.
        loaderMgr.restartLoader(0, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Index 1 holds the requested column, and onLoadFinished later reads the column
                // name back from this position.
                String[] projection = new String[2];
                projection[0] = "_id";
                projection[1] = args.getString("columnName");
                // Sorts rows ascending by the requested column, so listeners receive the strings
                // in that order.
                return new CursorLoader(context, Uri.parse(args.getString("contentUri")),
                        projection, null, null, args.getString("columnName") + " ASC");
            default:
                throw new UnsupportedOperationException("Unknown loader ID " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        List<SavedData> result = null;

        switch (loader.getId()) {
            case 0:
                if (data != null && data.getCount() > 0) {
                    result = new ArrayList<>(data.getCount());

                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider's
                    // cursor lacks the column.
                    int idColIdx = data.getColumnIndexOrThrow("_id");

                    // The Bundle is not available here, so the column name is recovered from the
                    // loader's projection, whose slot 1 was set in onCreateLoader.
                    int dataColIdx = data.getColumnIndexOrThrow(
                            ((CursorLoader) loader).getProjection()[1]);
                    // Resets to before the first row, so the loop visits every row even if this
                    // cursor was moved earlier; for example, 3 rows give 3 SavedData entries.
                    data.moveToPosition(-1);
                    while (data.moveToNext()) {
                        SavedData d = new SavedData();
                        d.id = data.getLong(idColIdx);
                        d.stringData = data.getString(dataColIdx);
                        result.add(d);
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader ID " + loader.getId());
        }

        // A null or empty cursor leaves result null; swapping in an empty list means listeners
        // never receive null.
        if (result == null) {
            result = new ArrayList<>(0);
        }

        this.notifySavedStringsLoaded(result);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                // When the loader releases its cursor, listeners receive an empty list in place of
                // the earlier rows.
                this.notifySavedStringsLoaded(new ArrayList<SavedData>(0));
                break;
            default:
                throw new UnsupportedOperationException("Unknown loader ID " + loader.getId());
        }
    }
}
