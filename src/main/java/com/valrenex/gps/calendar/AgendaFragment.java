/*
 * Shows a month-by-month agenda of events from the user's calendars, with buttons above and below
 * the list that load one more month before or after the loaded range. Three sources feed it in
 * order: organization info gives the timezone, the calendars list gives calendar IDs and colors,
 * and once both are known the events source loads the first month starting at currentMonth. Each
 * later page is put in front of or behind the held events depending on whether its start is before
 * currentMonth. Sources are listened to only between onStart and onStop, and months, colors and
 * timezone survive recreation through the saved state bundle.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.valrenex.gps.calendar.ui.AgendaAdapter;
import com.valrenex.gps.calendar.ui.BaseEventsAdapter;
import com.valrenex.gps.calendar.ui.EventOptionsListener;
import com.valrenex.gps.calendar.ui.FlightAgendaAdapter;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.widget.LoadMoreButton;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AgendaFragment extends BaseEventsListFragment {
    private static final String TAG = "AgendaFragment";
    // Bundle argument keys
    private static final String STATE_KEY_TIMEZONE = "StateKey.timezone";
    /**
     * Start of the first loaded month as epoch milliseconds, saved only when a timezone is set.
     */
    private static final String STATE_KEY_CURRENT_MONTH = "StateKey.currentMonth";
    /**
     * Count of extra months loaded before currentMonth; for example 2 means events go back to
     * currentMonth minus 2 months.
     */
    private static final String STATE_KEY_MONTHS_BACK = "StateKey.monthsBack";
    private static final String STATE_KEY_MONTHS_FORWARD = "StateKey.monthsForward";
    /**
     * Calendar ID to color map, stored as JSON text.
     */
    private static final String STATE_KEY_CALENDARS = "StateKey.calendars";
    // Data sources
    private EventsSource eventsSource;
    /**
     * Each listener is added to its source in onStart and removed in onStop.
     */
    private EventsSource.EventsSourceListener eventsSourceListener;
    private CalendarsSource calSource;
    private CalendarsSource.CalendarsSourceListener calSourceListener;
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    // Date utils
    private DateTimeZone timezone;
    /**
     * Start of the first day of the first loaded month, in the agenda timezone; every month range
     * is measured from it.
     */
    private DateTime currentMonth;
    private DateTimeFormatter formatter;
    private DateTimeFormatter lastUpdatedTimeFormatter;
    private int monthsBack;
    private int monthsForward;
    // UI
    private TextView lastUpdatedTimeText;
    /**
     * Added to the list as header and footer so they scroll with the events.
     */
    private LoadMoreButton loadPrevMonthBtn;
    private LoadMoreButton loadNextMonthBtn;
    // Other data members
    private Map<String, Integer> calendarColors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring months, colors and timezone lets onStart skip the org and calendar requests
        // after recreation.
        if (savedInstanceState != null) {
            monthsBack = savedInstanceState.getInt(STATE_KEY_MONTHS_BACK);
            monthsForward = savedInstanceState.getInt(STATE_KEY_MONTHS_FORWARD);
            String json = savedInstanceState.getString(STATE_KEY_CALENDARS);
            if (json != null) {
                // The TypeToken keeps the generic type so Gson builds a Map of String to Integer.
                Type type = new TypeToken<Map<String, Integer>>() {
                }.getType();
                calendarColors = GsonFactory.obtain().fromJson(json, type);
            }
            String tz = savedInstanceState.getString(STATE_KEY_TIMEZONE);
            // currentMonth is read only with a timezone, because onSaveInstanceState writes both
            // together.
            if (tz != null) {
                timezone = DateTimeZone.forID(tz);
                currentMonth = new DateTime(savedInstanceState.getLong(STATE_KEY_CURRENT_MONTH)).withZone(timezone);
            }
        }
        // Month label for the load buttons: full month name, a comma, then the four-digit year.
        formatter = DateTimeFormat.forPattern("MMMM, yyyy");
        lastUpdatedTimeFormatter = DateTimeFormat.longDateTime();
        orgInfoSource = new SpiceOrgInfoSource(getActivity());
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
                Organization.Extras orgExtras = org.getExtras();
                // An org timezone ID that DateTimeZone.forID rejects is printed and ignored,
                // leaving any restored timezone or the default set below.
                if (orgExtras != null && StringUtils.isNotBlank(orgExtras.timeZone)) {
                    try {
                        timezone = DateTimeZone.forID(orgExtras.timeZone);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (timezone == null) {
                    timezone = DateTimeZone.getDefault();
                }
                TokKnoxLog.i(TAG, "Showing agenda using timezone %s", timezone.getID());
                // Resets the anchor to the start of the first day of the current month in the
                // chosen timezone.
                currentMonth = new DateTime(timezone).withDayOfMonth(1).withTimeAtStartOfDay();
                updateLoadNextMonthBtnText();
                updateLoadPrevMonthBtnText();
                // Events need both timezone and calendars, so whichever of the two listeners
                // finishes last starts the first month's load.
                if (timezone != null && calendarColors != null) {
                    eventsSource.load(calendarColors.keySet(), currentMonth, currentMonth.plusMonths(1), 1);
                }
            }
        };
        calSource = new SpiceCalendarsSource();
        calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
            @Override
            public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
                if (calendarColors == null) {
                    calendarColors = new HashMap<>();
                }
                for (Calendar c : calendars) {
                    Calendar.Info info = c.getInfo();
                    final int color;
                    if (info != null) {
                        // Forces full alpha so a calendar color given without an alpha byte is
                        // drawn opaque.
                        color = 0xFF000000 | info.color; // Color.BLACK |
                    } else if (StringUtils.isNotBlank(c.getOrgId())) {
                        color = getResources().getColor(R.color.calendar_team);
                    } else {
                        color = getResources().getColor(R.color.calendar_user);
                    }
                    // Keyed by calendar ID, so a repeated ID keeps the last color.
                    calendarColors.put(c.getId(), color);
                }
                if (timezone != null && calendarColors != null) {
                    eventsSource.load(calendarColors.keySet(), currentMonth, currentMonth.plusMonths(1), 1);
                }
            }

            @Override
            public void onCalendarsNotFoundInCache(CalendarsSource source) {
                TokKnoxLog.i(TAG, "List of calendars not found in cache. Let's load from network.");
                // After a cache miss, this no-argument load is the follow-up request; its result
                // also arrives in onCalendarsLoaded.
                calSource.load();
            }
        };
        eventsSource = new SpiceEventsSource();
        eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
            @Override
            public void onEventsLoaded(EventsSource source, EventsList loadedEvents, Set<String> calendarIds, DateTime start, DateTime end) {
                // With no events held, this is the first month's result, so both buttons leave
                // their loading state and get labels.
                if (events == null) {
                    events = loadedEvents;
                    loadPrevMonthBtn.setLoading(false);
                    updateLoadPrevMonthBtnText();
                    loadNextMonthBtn.setLoading(false);
                    updateLoadNextMonthBtnText();
                } else {
                    // Direction comes from the range start: previous-month requests start before
                    // currentMonth, while first and next-month requests start at or after it.
                    if (start.isBefore(currentMonth)) {
                        if (loadedEvents.size() > 0) {
                            // A new list is built so the earlier month comes first and the list
                            // stays in date order.
                            EventsList currentEvents = events;
                            // Insert the newly loaded events before existing events
                            events = new EventsList(events.size() + loadedEvents.size());
                            events.addAll(loadedEvents);
                            events.addAll(currentEvents);
                        }
                        // Counted even for an empty month, so the next press asks for the month
                        // before; monthsBack going 0 to 1 moves the label to currentMonth minus 2
                        // months.
                        monthsBack++;
                        loadPrevMonthBtn.setLoading(false);
                        updateLoadPrevMonthBtnText();
                    } else {
                        if (loadedEvents.size() > 0) {
                            // Insert the newly loaded events after existing events
                            events.ensureCapacity(events.size() + loadedEvents.size());
                            events.addAll(loadedEvents);
                        }
                        monthsForward++;
                        loadNextMonthBtn.setLoading(false);
                        updateLoadNextMonthBtnText();
                    }
                }
                // All held events are recolored, not just new ones, so older events follow the
                // colors in calendarColors.
                if (loadedEvents.size() > 0) {
                    // Update the colors for all events so they match what the calendars are currently using
                    for (EventImpl e : events) {
                        e.setColor(calendarColors.get(e.getCalendarId()));
                    }
                }
                // The adapter is built once; flight-team organizations get FlightAgendaAdapter
                // with an options popup per item, others get AgendaAdapter.
                if (getListAdapter() == null) {
                    if (GpsOrgCategory.FLIGHT_TEAM == Session.getCurrent().getOrganizationCategory()) {
                        eventsAdapter = new FlightAgendaAdapter(timezone);
                        eventsAdapter.setOnItemOptionsListener(new BaseEventsAdapter.OnItemOptionsListener() {
                            @Override
                            public void onItemOptions(int position, View clickedView) {
                                PopupMenu popup = new PopupMenu(getActivity(), clickedView);
                                popup.setOnMenuItemClickListener(new EventOptionsListener(getActivity(), (EventImpl) eventsAdapter.getItem(position)));
                                popup.inflate(R.menu.events_list_item_game_popup);
                                popup.show();
                            }
                        });
                    } else {
                        eventsAdapter = new AgendaAdapter(timezone);
                    }
                    // The filter comes from filterSupplier.
                    eventsAdapter.setFilter(filterSupplier.getFilter());
                    setListAdapter(eventsAdapter);
                }
                eventsAdapter.setEvents(events);
                // The last update time is printed in the agenda timezone.
                lastUpdatedTimeText.setText(String.format(getString(R.string.fragment_events_list_last_update_time_format),
                        lastUpdatedTimeFormatter.print(new DateTime(timezone))));
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_MONTHS_BACK, monthsBack);
        outState.putInt(STATE_KEY_MONTHS_FORWARD, monthsForward);
        // Written as JSON and read back in onCreate with the same Gson map type.
        if (calendarColors != null) {
            outState.putString(STATE_KEY_CALENDARS, GsonFactory.obtain().toJson(calendarColors));
        }
        // Timezone and currentMonth are set together by the org listener, so both are saved under
        // one check.
        if (timezone != null) {
            outState.putString(STATE_KEY_TIMEZONE, timezone.getID());
            outState.putLong(STATE_KEY_CURRENT_MONTH, currentMonth.getMillis());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_agenda, container, false);
        lastUpdatedTimeText = (TextView) layout.findViewById(R.id.lastUpdateTime);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons are built in code rather than inflated, then placed around the list rows below.
        loadPrevMonthBtn = new LoadMoreButton(getActivity());
        loadPrevMonthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button shows loading until onEventsLoaded clears it.
                loadPrevMonthBtn.setLoading(true);
                // The previous range runs from one month before what is loaded up to the earliest
                // loaded month, so start is before currentMonth and the listener treats it as backward.
                eventsSource.load(calendarColors.keySet(), currentMonth.minusMonths(monthsBack + 1), currentMonth.minusMonths(monthsBack), 1);
            }
        });
        loadNextMonthBtn = new LoadMoreButton(getActivity());
        loadNextMonthBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextMonthBtn.setLoading(true);
                // Asks for the month after the last loaded one: with monthsForward 0 the range
                // runs from currentMonth plus 1 month to plus 2 months.
                eventsSource.load(calendarColors.keySet(), currentMonth.plusMonths(monthsForward + 1), currentMonth.plusMonths(monthsForward + 2), 1);
            }
        });
        // The helpers return false while currentMonth is unknown, so the buttons stay loading
        // until the org timezone arrives.
        loadPrevMonthBtn.setLoading(!updateLoadPrevMonthBtnText());
        loadNextMonthBtn.setLoading(!updateLoadNextMonthBtnText());
        // Header and footer go in before setListAdapter, which older ListView versions require.
        getListView().addHeaderView(loadPrevMonthBtn);
        getListView().addFooterView(loadNextMonthBtn);
        // Re-attaches an adapter kept from before the view was recreated.
        if (eventsAdapter != null) {
            setListAdapter(eventsAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each listener is added before its source starts and before any load, so results reach
        // this fragment.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
        calSource.addListener(calSourceListener);
        ((SpiceCalendarsSource) calSource).start(getActivity());
        eventsSource.addListener(eventsSourceListener);
        ((SpiceEventsSource) eventsSource).start(getActivity());
        // Org info and calendars are requested only when missing; their listeners then start the
        // first events load.
        if (timezone == null || calendarColors == null) {
            if (timezone == null) {
                orgInfoSource.load(Session.getCurrent().getOrgId());
            }
            if (calendarColors == null) {
                calSource.load(true);
            }
        } else if (events == null) {
            // Only request the events if none are loaded yet
            eventsSource.load(calendarColors.keySet(), currentMonth, currentMonth.plusMonths(1), 1);
        }
    }

    @Override
    public void onStop() {
        ((SpiceEventsSource) eventsSource).stop();
        // Teardown mirrors onStart: each source is stopped and then its listener removed.
        eventsSource.removeListener(eventsSourceListener);
        ((SpiceCalendarsSource) calSource).stop();
        calSource.removeListener(calSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }

    // ----------------------------------------------------------------//
    // Helpers
    // ----------------------------------------------------------------//

    private boolean updateLoadPrevMonthBtnText() {
        // Returns whether the label could be set, false while currentMonth is null; the label
        // names currentMonth minus monthsBack+1 months, the month the next backward press loads.
        boolean result = false;
        if (currentMonth != null) {
            DateTime month = currentMonth.minusMonths(monthsBack + 1);
            String text = String.format(getString(R.string.fragment_agenda_load_month_btn_format), formatter.print(month));
            loadPrevMonthBtn.setText(text);
            result = true;
        }
        return result;
    }

    private boolean updateLoadNextMonthBtnText() {
        boolean result = false;
        if (currentMonth != null) {
            // Names the month the next forward press loads, currentMonth plus monthsForward+1
            // months.
            DateTime month = currentMonth.plusMonths(monthsForward + 1);
            String text = String.format(getString(R.string.fragment_agenda_load_month_btn_format), formatter.print(month));
            loadNextMonthBtn.setText(text);
            result = true;
        }
        return result;
    }
}
