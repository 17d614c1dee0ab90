/*
 * Opens the attendance list for one event whose ID arrives in the launch intent; a missing ID
 * throws at once. The fragment is added only on first creation, since the fragment manager
 * restores it after recreation.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class AttendanceListActivity extends TokKnoxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            if (eventId == null) {
                throw new IllegalArgumentException("Missing event ID in intent");
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(
                            R.id.fragmentContainer,
                            AttendanceListFragment.newInstance(eventId),
                            "ContentFragment")
                    .commit();
        }
    }
}
