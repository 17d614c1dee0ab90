/*
 * Shows a list of events under a "last updated" line and opens an options popup for each item.
 * newInstance stores the list as JSON in the arguments, onCreate restores the sort order and
 * timestamp and builds the adapter, and onViewCreated attaches the adapter and fills in the
 * timestamp text. Every later setEvents call resets the timestamp to now and redraws it, so it
 * needs the view to exist.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.gps.calendar.ui.BaseEventsAdapter;
import com.valrenex.gps.calendar.ui.EventOptionsListener;
import com.valrenex.gps.calendar.ui.GpsEventListItemsAdapter;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.gson.GsonFactory;

import org.joda.time.DateTime;

public class GpsEventsListFragment extends BaseEventsListFragment implements BaseEventsAdapter.OnItemOptionsListener{
	private static final String STATE_KEY_LAST_UPDATED="StateKey.lastUpdated";
	
	/**
	 * Defaults to 1 when neither the arguments nor the saved state carry the key.
	 */
	private int sortingOrder=1;
	
	/**
	 * When the events were last set; kept across recreation as epoch millis.
	 */
	private DateTime lastUpdated;
	private TextView lastUpdateTime;
	
	public static GpsEventsListFragment newInstance(EventsList _events){		
		Bundle args=new Bundle();
		if(null!=_events){
			args.putString("ArgsKey.events", GsonFactory.obtain().toJson(_events));
		}else{
			// A null list is stored as an empty EventsList, so the events argument is always
			// present.
			args.putString("ArgsKey.events", GsonFactory.obtain().toJson(new EventsList(0)));
		}
		GpsEventsListFragment frag=new GpsEventsListFragment();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On first creation the time is stamped now; on recreation it is read back, so the shown
		// time survives a configuration change instead of jumping forward.
		if(null==savedInstanceState){
			Bundle args=getArguments();
			if(null!=args){
				sortingOrder=args.getInt("FragArgKeys.SortingOrder", 1);
			}
			
			lastUpdated=new DateTime();
		}else{
			sortingOrder=savedInstanceState.getInt("FragArgKeys.SortingOrder", 1);
			
			// A missing key reads as 0, which would give the epoch instant.
			lastUpdated=new DateTime(savedInstanceState.getLong(STATE_KEY_LAST_UPDATED));
		}
		
		// The adapter is made here, not in onCreateView, so one adapter with its listener, filter
		// and events outlives view recreation.
		eventsAdapter = new GpsEventListItemsAdapter();
		eventsAdapter.setOnItemOptionsListener(this);
		eventsAdapter.setFilter(filterSupplier.getFilter());
		eventsAdapter.setEvents(events);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("FragArgKeys.SortingOrder", sortingOrder);
		
		outState.putLong(STATE_KEY_LAST_UPDATED, lastUpdated.getMillis());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_events_list, container, false);
		
		lastUpdateTime = (TextView)layout.findViewById(R.id.lastUpdateTime);
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setListAdapter(eventsAdapter);
		
		lastUpdateTime = (TextView)view.findViewById(R.id.lastUpdateTime);
		// Runs after the lookup above, because refreshLastUpdatedTime writes to lastUpdateTime.
		refreshLastUpdatedTime();
	}
	
	@Override
	public void onItemOptions(int position, View clickedView) {
		PopupMenu popup = new PopupMenu(getActivity(), clickedView);
        popup.setOnMenuItemClickListener(new EventOptionsListener(getActivity(), (EventImpl)eventsAdapter.getItem(position)));
        popup.inflate(R.menu.events_list_item_game_popup);
        popup.show();
	}
	
	protected void refreshLastUpdatedTime(){
		// The format string takes the formatted time as its argument; the flags give date, time
		// and abbreviated weekday and month in the default locale.
		lastUpdateTime.setText(String.format(getString(R.string.fragment_events_list_last_update_time_format), DateUtils.formatDateTime(getActivity(), lastUpdated.getMillis(), 
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH)));
	}
	
	@Override
	public void setEvents(EventsList _events) {
		super.setEvents(_events);
		
        lastUpdated=new DateTime();
        refreshLastUpdatedTime();
	}
}
