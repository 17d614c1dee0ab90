/*
 * Reads cached alerts for one org and a set of alert groups from the local Feeds SQLite table,
 * then optionally finds the newest cached time per group. The first query builds a WHERE clause
 * with the CreatedTime bound written inline and bound arguments for the org and each group. It
 * takes the newest count rows and turns each stored JSON message into an Alert. When requested, a
 * one-row query per group records its latest CreatedTime, falling back to the Unix epoch. Both
 * results go into an AlertCacheInfo, whose latestCacheTime is left unset when not asked for.
 */
package com.valrenex.firsttouch.alerts.robospice.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.firsttouch.alerts.database.FeedsSQLiteHelper;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.firsttouch.alerts.robospice.AlertCacheInfo;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.DateUtils;
import com.valrenex.tokknox.utils.StringSet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * A {@link SpiceRequest} for loading and returning cached alerts.<br>
 * The request returns the alerts and, if requested, the latest cache time for each alert group.
 */
public class LoadCachedAlertsRequest extends SpiceRequest<AlertCacheInfo> {

    private Context context;
    private String orgId;
    private Set<String> groupIds;
    private DateTime after;
    private int count;
    private boolean getLatestCacheTime;

    /**
     * Create a LoadCachedAlertsRequest
     *
     * @param context Context object
     * @param orgId Org ID that alerts should match
     * @param groupIds Alert group IDs that alerts must match
     * @param after DateTime object. Retrieved alerts must occur earlier than this
     * @param count Number of alerts to return
     * @param getLatestCacheTime If true, for each ID in groupIds, also retrieve the latest cache time
     */
    public LoadCachedAlertsRequest(@NonNull Context context, @NonNull String orgId, @NonNull Set<String> groupIds, @NonNull DateTime after, int count, boolean getLatestCacheTime) {
        super(AlertCacheInfo.class);

        // An empty set would leave the clause ending in "GroupId IN (". The trailing-character
        // trim below would then remove the "(" and produce invalid SQL.
        if (groupIds.size() <= 0) {
            throw new IllegalArgumentException("Must supply at least one alert group ID");
        }

        // The count becomes the query LIMIT, so it must be at least 1.
        if (count <= 0) {
            throw new IllegalArgumentException("Must supply a positive count");
        }

        // Holding the application context keeps a caller's Activity from being referenced for as
        // long as the request lives.
        this.context = context.getApplicationContext();
        this.orgId = orgId;
        this.groupIds = new StringSet(groupIds);
        this.after = after;
        this.count = count;
        this.getLatestCacheTime = getLatestCacheTime;
    }

    @Override
    public AlertCacheInfo loadDataFromNetwork() throws Exception {

        SQLiteDatabase db = FeedsSQLiteHelper.getInstance(context).getReadableDatabase();
        String[] columns = new String[]{"JsonMessage"};
        StringBuilder selection = new StringBuilder();
        // First argument is the org ID, the rest are the group IDs
        String[] selectionArgs = new String[groupIds.size() + 1];
        Cursor cursor = null;
        AlertsList alerts;

        // The bound is written into the SQL as a number with Locale.US so the digits stay ASCII.
        // The strict < excludes alerts created exactly at after.
        selection.append(String.format(Locale.US, "%s < %d AND ", "CreatedTime", after.getMillis()));
        selection.append(String.format("%s = ? AND ", "OrgId"));
        selection.append("GroupId").append(" IN (");

        // Arguments follow the placeholder order: org ID first, then one per group.
        selectionArgs[0] = orgId;
        int argIndex = 1;

        for (String id : groupIds) {
            selection.append('?').append(',');
            selectionArgs[argIndex++] = id;
        }

        // Drops the trailing comma, so two groups give "GroupId IN (?,?)".
        selection.delete(selection.length() - 1, selection.length());
        selection.append(')');

        try {
            // Newest first, limited to count rows.
            cursor = db.query("Feeds", columns, selection.toString(), selectionArgs, null, null, "CreatedTime DESC", Integer.toString(count));

            if (cursor == null || !cursor.moveToFirst()) {
                alerts = new AlertsList(0);
            } else {
                Gson gson = GsonFactory.obtain();
                alerts = new AlertsList(cursor.getCount());

                do {
                    // Column 0 is JsonMessage, the only column selected.
                    alerts.add(gson.fromJson(cursor.getString(0), Alert.class));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even if parsing throws. Nulling it lets the
            // later finally blocks skip it if a query there throws before reassigning it.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        HashMap<String, DateTime> cacheTimeForGroups = null;

        if (getLatestCacheTime) {

            cacheTimeForGroups = new HashMap<>();

            columns = new String[]{"CreatedTime"};
            String groupSelection = String.format("%s = ? AND %s = ?", "OrgId", "GroupId");
            // The second slot is overwritten with each group ID in the loop below.
            String[] groupSelectionArgs = new String[]{orgId, null};

            for (String id : groupIds) {
                try {
                    groupSelectionArgs[1] = id;

                    // Descending order with limit 1 returns only the group's newest CreatedTime.
                    cursor = db.query("Feeds", columns, groupSelection, groupSelectionArgs, null, null, "CreatedTime DESC", "1");

                    if (cursor == null || !cursor.moveToFirst()) {
                        cacheTimeForGroups.put(id, DateUtils.UNIX_EPOCH);
                    } else {
                        cacheTimeForGroups.put(id, new DateTime(cursor.getLong(0)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cacheTimeForGroups.put(id, DateUtils.UNIX_EPOCH);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }

        AlertCacheInfo result = new AlertCacheInfo();
        result.alerts = alerts;
        if (getLatestCacheTime) {
            result.latestCacheTime = cacheTimeForGroups;
        }
        return result;
    }

}
