/*
 * Screen for editing an existing event. It reuses the edit-event activity with its own layout, a
 * done menu item and an EventUpdater obtained from RoboGuice for the event id in the launching
 * intent. Tapping done hides the keyboard and hands this activity, as the input form, to the
 * editor. The alert composer is started for a result, and its return finishes this screen.
 */
package com.valrenex.firsttouch.calendar.update;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.edit.EditEventActivity;
import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.tokknox.app.ActivityLauncher;

import org.apache.commons.lang3.StringUtils;

import roboguice.RoboGuice;

public class UpdateEventActivity extends EditEventActivity {
    private static final int REQ_CODE_ALERT_COMPOSER = 51;

    private String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The id is read and checked before super.onCreate, so the field read by createEventEditor
        // is set before any base-class setup runs.
        this.eventId = getIntent().getStringExtra("FragArgKeys.EventId");
        if (this.eventId == null) {
            throw new UnsupportedOperationException("Missing event ID in intent");
        }

        super.onCreate(savedInstanceState);

        // The calendar picker is disabled, so an existing event's calendar cannot be changed here.
        findViewById(R.id.calendarName).setEnabled(false);
    }

    @Override
    protected void setUpContentView() {
        setContentView(R.layout.activity_update_event);
        setUpAppBar(R.id.appBar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The bar shows no title, and its home button shows a close icon.
            ab.setTitle(null);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    @NonNull
    @Override
    protected EventEditor createEventEditor() {
        // The updater comes from the RoboGuice injector and receives the event id before it is
        // returned, as its onStart requires.
        EventUpdater updater = RoboGuice.getInjector(this).getInstance(EventUpdater.class);
        updater.setEventId(this.eventId);

        return updater;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.simple_done, menu);

        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean result;

        if (R.id.action_done == item.getItemId()) {
            //dismiss keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The title view's window token is used to hide the keyboard before input is handed
            // on.
            imm.hideSoftInputFromWindow(findViewById(R.id.title).getWindowToken(), 0);

            // This activity itself is passed as the editor's input form.
            getEventEditor().onInputCompleted(this);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the alert composer, including a cancel, finishes this activity.
        if (REQ_CODE_ALERT_COMPOSER == requestCode) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return the event ID supplied via {@link Intent}
     */
    protected String getEventId() {
        return this.eventId;
    }

    @Override
    public void showAlertComposer(@NonNull String eventId, @NonNull String subject, @NonNull String message) {
        Intent i = createAlertComposerIntent(eventId, subject, message);
        startActivityForResult(i, REQ_CODE_ALERT_COMPOSER);
    }

    @NonNull
    protected Intent createAlertComposerIntent(@NonNull String eventId, @NonNull String subject, @NonNull String message) {
        Intent i = ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_alerts_compose_alert_activity_class)
                .putExtra("Extras.relatedEventId", eventId);

        // The event id is always attached, but the message only when it is not blank.
        if (StringUtils.isNotBlank(message)) {
            i.putExtra("Extras.newAlertMessage", message);
        }

        return i;
    }
}
