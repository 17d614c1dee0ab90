/*
 * Hosts an events list and hands the chosen event back to the calling activity. On selection it
 * puts the event's ID, its Gson JSON and its iCal definition into the result intent, then
 * finishes. As the list's filter supplier it returns no filter and a new Observable on each call.
 */
package com.valrenex.gps.calendar;

import android.content.Intent;
import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.model.EventFilter;
import com.valrenex.tokknox.calendar.model.EventFilterSupplier;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.gson.GsonFactory;

import java.util.Observable;

public class AllEventsListActivity extends TokKnoxActivity implements BaseEventsListFragment.OnEventSelectedListener, EventFilterSupplier {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_events_list);
    }

    @Override
    public void onEventSelected(BaseEventsListFragment fragment, EventImpl event) {
        // The extra keys are plain strings; the ID key matches the one AttendanceListActivity
        // reads.
        Intent intent = new Intent()
                .putExtra("FragArgKeys.EventId", event.getId())
                .putExtra("FragArgKeys.event", GsonFactory.obtain().toJson(event))
                .putExtra("FragArgKeys.iCalMsg", event.getICalDefinition());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public Observable getEventFilterObservable() {
        return new Observable();
    }

    @Override
    public EventFilter getFilter() {
        return null;
    }
}
