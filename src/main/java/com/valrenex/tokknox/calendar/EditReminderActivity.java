/*
 * Hosts EditReminderFragment to edit an existing reminder or create a new one, and returns the
 * outcome to its caller as an activity result. On first creation it reads the reminder and its
 * position from the launching intent and adds the fragment; after recreation the fragment manager
 * restores the fragment instead. When the fragment reports an edit, the reminder and position go
 * back under the same intent keys with RESULT_OK, and the activity finishes.
 */
package com.valrenex.tokknox.calendar;

import android.content.Intent;
import android.os.Bundle;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.Reminder;

/**
 * Allows users to specify a reminder
 */
public class EditReminderActivity extends TokKnoxActivity
        implements EditReminderFragment.OnReminderEditedListener {

    /**
     * Both keys are read from the launching intent and written to the result intent.
     */
    public static final String INTENT_KEY_REMINDER = "IntentKey.reminder";
    public static final String INTENT_KEY_REMINDER_POSITION = "IntentKey.reminderPosition";

    private static final String FRAGMENT_TAG = "EditReminderFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        if (null == savedInstanceState) {
            // Initialize fragment with reminder from intent if present
            Intent intent = getIntent();
            Reminder r = intent.getParcelableExtra(INTENT_KEY_REMINDER);
            // -1 when absent; newInstance throws IllegalArgumentException if a reminder comes with
            // a negative position, so an edit must pass both extras.
            int pos = intent.getIntExtra(INTENT_KEY_REMINDER_POSITION, -1);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.fragmentContainer,
                            EditReminderFragment.newInstance(r, pos),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onReminderEdited(EditReminderFragment fragment, Reminder newReminder, int position) {
        // The position comes back unchanged; a newly created reminder keeps -1, which is how it
        // can be told apart from an edit.
        setResult(RESULT_OK,
                new Intent() // no need to set Intent action since this will go back to caller
                        .putExtra(INTENT_KEY_REMINDER, newReminder)
                        .putExtra(INTENT_KEY_REMINDER_POSITION, position));
        finish();
    }

}
