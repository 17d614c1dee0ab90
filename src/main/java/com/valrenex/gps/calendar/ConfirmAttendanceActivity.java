/*
 * Shows a ConfirmAttendanceFragment for the event ID carried in the launching intent, adding it
 * only on a fresh start since the fragment manager restores it after recreation. Completion
 * returns RESULT_OK and closes the activity, and a person chosen in ReplyForDialogFragment is
 * handed to the fragment found under the "ContentFragment" tag.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;

import com.valrenex.gps.calendar.ui.ReplyForDialogFragment;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class ConfirmAttendanceActivity extends TokKnoxActivity
        implements ConfirmAttendanceFragment.OnCompletionListener,
            ReplyForDialogFragment.OnSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            if (eventId == null) {
                // Without an event ID the fragment has nothing to load, so the activity fails at
                // once.
                throw new IllegalArgumentException("Missing event ID in intent");
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            ConfirmAttendanceFragment.newInstance(eventId),
                            "ContentFragment").commit();
        }
    }

    @Override
    public void onCompletion(ConfirmAttendanceFragment fragment) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSelection(ReplyForDialogFragment fragment, String userId, String userName) {
        ((ConfirmAttendanceFragment) getSupportFragmentManager()
                .findFragmentByTag("ContentFragment"))
                .addReplyForView(userId, userName);
    }
}
