/*
 * Holds the full event list and a filtered view of it that backs the adapter. setEvents and
 * setFilter each store their input and then run performFiltering, which rebuilds filteredEvents
 * and notifies the list. Subclasses override onNewDataSet or performFiltering to hook into that
 * sequence. getCount and getItem read only filteredEvents.
 */
package com.valrenex.gps.calendar.ui;

import android.view.View;
import android.widget.BaseAdapter;

import com.valrenex.tokknox.calendar.model.EventFilter;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;

public abstract class BaseEventsAdapter extends BaseAdapter {

    protected OnItemOptionsListener onItemOptionsListener;
    protected EventsList allEvents;
    protected EventFilter filter;
    protected EventsList filteredEvents;

    public void setOnItemOptionsListener(OnItemOptionsListener listener) {
        onItemOptionsListener = listener;
    }

    public void setEvents(EventsList events) {
        onNewDataSet(events);
        performFiltering();
    }

    protected void onNewDataSet(EventsList events) {
        allEvents = events;
    }

    public void setFilter(EventFilter filter) {
        this.filter = filter;
        performFiltering();
    }

    /**
     * With no filter, every event is copied into a new list. With a filter, events for which
     * shouldFilter returns false are kept. Empty input clears an existing list but does not create
     * one.
     */
    protected  void performFiltering() {
        if (filter == null) {
            if (allEvents == null || allEvents.size() == 0) {
                if (filteredEvents != null) {
                    filteredEvents.clear();
                }
            } else {
                filteredEvents = new EventsList(allEvents);
            }
        } else {
            if (filteredEvents == null) {
                filteredEvents = new EventsList();
            } else {
                filteredEvents.clear();
            }
            if (allEvents != null && allEvents.size() > 0) {
                for (EventImpl event : allEvents) {
                    if (!filter.shouldFilter(event)) {
                        filteredEvents.add(event);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero until the first filtering pass creates filteredEvents.
        return filteredEvents != null ? filteredEvents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for positions below getCount.
        return filteredEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static interface OnItemOptionsListener {
        void onItemOptions(int position, View anchor);
    }
}
