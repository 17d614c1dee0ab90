/*
 * Base list screen for events, tying the list to its hosting activity. The activity must implement
 * both OnEventSelectedListener and EventFilterSupplier; the casts in onAttach throw otherwise. A
 * filter observer pushes each new filter into the adapter while attached, and row taps are
 * reported to the activity. The events field is written to the saved state as JSON and restored
 * from it in onCreate. Subclasses supply eventsAdapter, which setEvents and item clicks require to
 * be non-null.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.valrenex.gps.calendar.ui.BaseEventsAdapter;
import com.valrenex.tokknox.calendar.model.EventFilterSupplier;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.gson.GsonFactory;

import java.util.Observable;
import java.util.Observer;

public class BaseEventsListFragment extends ListFragment  {
	protected static final String ARGS_KEY_EVENTS = "ArgsKey.events";
	
	protected EventFilterSupplier filterSupplier;
	protected BaseEventsAdapter eventsAdapter;
	protected EventsList events;
	private Observer filterObserver;

	private OnEventSelectedListener onEventSelectedListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onEventSelectedListener = (OnEventSelectedListener) activity;

		filterSupplier = (EventFilterSupplier) activity;
		// The observer ignores updates that arrive before a subclass has set eventsAdapter.
		filterObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (null != eventsAdapter) {
					eventsAdapter.setFilter(filterSupplier.getFilter());
				}
			}
		};
		// Registered on attach and removed in onDetach, so the activity's observable does not keep
		// a detached fragment.
		filterSupplier.getEventFilterObservable().addObserver(filterObserver);
	}
	
	@Override
	public void onDetach() {
		filterSupplier.getEventFilterObservable().deleteObserver(filterObserver);
		filterSupplier = null;
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null != savedInstanceState) {
			String json = savedInstanceState.getString(ARGS_KEY_EVENTS);
			if (null != json) {
				events = GsonFactory.obtain().fromJson(json, EventsList.class);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A null or empty list is not saved, so onCreate then leaves events null.
		if (null != events && events.size() > 0) {
			outState.putString(ARGS_KEY_EVENTS, GsonFactory.obtain().toJson(events));
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// List positions count header views, but the adapter's do not, e.g. with one header a tap
		// at position 3 selects adapter item 2.
		int headersCount = l.getHeaderViewsCount();
		onEventSelectedListener.onEventSelected(this, (EventImpl) eventsAdapter.getItem(position - headersCount));
	}
	
	/**
	 * Only hands the list to the adapter; the events field used for saved state is left unchanged.
	 */
	public void setEvents(EventsList events) {
		eventsAdapter.setEvents(events);
	}
	
	public interface OnEventSelectedListener {
		void onEventSelected(BaseEventsListFragment frag, EventImpl event);
	}
}
