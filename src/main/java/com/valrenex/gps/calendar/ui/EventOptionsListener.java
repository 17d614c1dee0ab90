/*
 * Handles the map and save items of an event's popup menu. Both actions first check that some
 * activity can handle the intent before starting it. The map action opens the event's location
 * through a geo URI, or through a browser maps URL when no app handles geo URIs. The save action
 * opens the system calendar's insert screen prefilled from the event, or shows a toast when no
 * calendar app is found.
 */
package com.valrenex.gps.calendar.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

/**
 * OnMenuItemClickListener for "Show map" and "Save to calendar" options
 */
public class EventOptionsListener implements PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "EventOptionsListener";

    private EventImpl event;
    private Context context;

    public EventOptionsListener(Context context, EventImpl event) {
        if (event == null) throw new IllegalArgumentException("Must supply the event instance");
        this.event = event;
        this.context = context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning false for other item IDs lets the menu offer them to other handlers.
        boolean handled = true;

        int itemId = item.getItemId();

        if (R.id.action_map == itemId) {
            showMap();
        } else if (R.id.action_save == itemId) {
            exportEvent();
        } else {
            handled = false;
        }

        return handled;
    }

    protected void showMap() {
        String location = event.getLocation();
        // A blank location only logs a warning, so the menu item does nothing visible.
        if (StringUtils.isBlank(location)) {
            TokKnoxLog.w(TAG, "Location is null. Skipped showing map.");
        } else {
            Uri locationUri = Uri.parse("geo:0,0?q=" + location);

            Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
            // Checking for a matching activity first avoids the exception that startActivity
            // throws when nothing can handle the intent.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            } else {
                String url;
                try {
                    // The browser fallback URL-encodes the location as UTF-8, so spaces and
                    // reserved characters survive in the query string.
                    url = "http://maps.google.com/?q="
                            + URLEncoder.encode(location, "UTF-8");
                    Intent browserIntent
                            = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    TokKnoxLog.e(TAG, "Failed to construct URL to query map through browser. Exception: %s", e);
                }
            }
        }
    }

    /**
     * Prefills start and end times in epoch milliseconds, plus the title, description and
     * location, and leaves the final save to the calendar app.
     */
    protected void exportEvent() {
        Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                        event.getStartTime().getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                        event.getEndTime().getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, event.getSummary())
                .putExtra(CalendarContract.Events.DESCRIPTION, event.getDescription())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocation());
        if (context.getPackageManager().queryIntentActivities(i, 0).size() > 0) {
            context.startActivity(i);
        } else {
            Toast.makeText(context, R.string.general_error_calendar_app_not_found,
                    Toast.LENGTH_LONG).show();
        }
    }

}
