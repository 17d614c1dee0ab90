package com.valrenex.firsttouch.alerts.robospice.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;

/**
 * A {@link SpiceRequest} for deleting cached alerts.<br>
 * The request returns 1 if the delete succeeded, otherwise 0
 */
public class DeleteCachedAlertsRequest extends SpiceRequest<Integer> {

    private Context context;
    private String id;

    /**
     * Create a DeleteCachedAlertsRequest
     *
     * @param context Context object
     * @param id Message ID of the cached alert to delete
     */
    public DeleteCachedAlertsRequest(@NonNull Context context, @NonNull String id) {
        super(Integer.class);
        this.context = context;
        this.id = id;
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {

        int numSucceeded = 0;

        if (id != null) {
            try {
                // The count rises once the delete call returns without throwing, even when no row
                // matched the ID, so 1 means no exception rather than a row removed.
                FeedsSQLiteHelper.getInstance(context).getWritableDatabase().delete("Feeds", "MessageId = ?", new String[]{id});
                numSucceeded++;
            } catch (Exception e) {
                // Database errors are printed and swallowed so the request reports 0 instead of
                // failing.
                e.printStackTrace();
            }
        }

        return numSucceeded;
    }

}
