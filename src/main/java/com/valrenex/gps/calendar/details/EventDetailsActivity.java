/*
 * Replaces the edit action of the event details screen: it opens UpdateEventActivity for the event
 * being shown, passing eventId in the "FragArgKeys.EventId" extra.
 */
package com.valrenex.gps.calendar.details;

import android.content.Intent;
import android.view.View;

import com.valrenex.gps.calendar.ViewEventDetailsActivity;
import com.valrenex.gps.calendar.update.UpdateEventActivity;

public class EventDetailsActivity extends ViewEventDetailsActivity {

    @Override
    protected void onEditButtonClicked( View view ) {
        // The user wants to edit the event ...

        final Intent intent =
                 new Intent( EventDetailsActivity.this, UpdateEventActivity.class ).putExtra( "FragArgKeys.EventId", eventId );

        // Request code 1 is what comes back to onActivityResult when the update screen finishes.
        startActivityForResult( intent, 1 );

    }
}
