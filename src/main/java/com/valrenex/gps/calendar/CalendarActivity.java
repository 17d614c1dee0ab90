/*
 * Hosts the calendar screen: an action-bar list switches the content among month, agenda and day
 * fragments, while the activity owns the shared selected date and the calendar filter that those
 * fragments reach through the SelectedDate and EventFilterSupplier interfaces. Date picks are
 * pushed into a DateObservable so observers get the new date and its events, and choosing an event
 * opens a details activity whose result can re-publish the same date to force a refresh. The
 * calendars list comes from a source started in onStart and stopped in onStop, and its arrival
 * rebuilds the options menu so the filter item appears. Selected date, its events, calendars,
 * excluded calendar IDs and view mode go into the instance state and are read back in onCreate
 * before the superclass restores fragments.
 */
package com.valrenex.gps.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrenex.gps.calendar.model.DateObservable;
import com.valrenex.gps.calendar.model.SelectedDate;
import com.valrenex.gps.calendar.ui.ChooseCalendarsDialog;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.calendar.CalendarModuleConfig;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.model.EventFilter;
import com.valrenex.tokknox.calendar.model.EventFilterSupplier;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Acts as the single owner of date and filter state; fragments talk to it only through the
 * listener and supplier interfaces listed here.
 */
public class CalendarActivity extends TokKnoxActivity
        implements SelectedDate, MonthViewFragment.OnDatePickedListener,
            BaseEventsListFragment.OnEventSelectedListener,
            DayViewFragment.OnEventSelectedListener,
            EventFilterSupplier,
            ChooseCalendarsDialog.OnCalendarsChosenListener {

    private static final String TAG = "CalendarActivity";

    /**
     * Every content fragment is added under this one tag so onBackPressed can find whichever is
     * current.
     */
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";
    /**
     * Distinct codes let onActivityResult tell an event-details return, which may need a refresh,
     * from a new-event return, which needs none.
     */
    private static final int REQ_CODE_VIEW_EVENT_DETAILS = 1, REQ_CODE_NEW_EVENT = 2;
    private static final String STATE_KEY_SELECTED_DATE = "StateKey.selectedDate",
            STATE_KEY_EVENTS_ON_SELECTED_DATE = "StateKey.eventsOnSelectedDate",
            STATE_KEY_CALENDARS = "StateKey.calendars",
            STATE_KEY_EXCLUDED_CALENDARS = "StateKey.excludedCalendars",
            STATE_KEY_VIEW_MODE = "StateKey.viewMode";

    /**
     * Shared with observers; every change goes through setDate so they are notified.
     */
    private DateObservable selectedDate;
    /**
     * Always a UserCalendarsFilterObservable, which the casts throughout this class depend on.
     */
    private Observable filterObservable;
    /**
     * Null until loaded or restored; while null the filter menu item stays hidden and onStart
     * requests a load.
     */
    private CalendarsList calendars;
    private CalendarsSource calSource;
    private CalendarsSource.CalendarsSourceListener calSourceListener;
    // The view mode shown; -1 until the first one is selected.
    private int viewMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before the restore branch so the saved excluded set can be written into it.
        filterObservable = new UserCalendarsFilterObservable();

        if (null == savedInstanceState) {
            // Set a default selected date
            selectedDate = new DateObservable(new DateTime().withTimeAtStartOfDay(),
                    new EventsList(0));

            super.onCreate(null);

            setContentView(R.layout.layout_app_bar_activity);
            setUpAppBar(R.id.appBar);

            // Recorded only on a fresh start, so a recreated activity does not record the screen
            // view again.
            recordScreenView("All Calendars", "Calendar");
        } else {
            // Restore the selected date
            EventsList events;
            // A missing events string falls back to an empty list rather than failing.
            String json = savedInstanceState.getString(STATE_KEY_EVENTS_ON_SELECTED_DATE);
            if (json != null) {
                events = GsonFactory.obtain().fromJson(json, EventsList.class);
            } else {
                events = new EventsList(0);
            }
            // onSaveInstanceState always writes the date, so the -1 default means the bundle did
            // not come from it and the restore cannot continue.
            long ms = savedInstanceState.getLong(STATE_KEY_SELECTED_DATE, -1);
            if (-1 == ms) {
                throw new IllegalArgumentException("Missing selected date from saved instance "
                        + "state");
            }
            selectedDate = new DateObservable(new DateTime(ms), events);

            // Restore the calendars list
            json = savedInstanceState.getString(STATE_KEY_CALENDARS);
            // If absent, calendars stays null and onStart loads them.
            if (json != null) {
                calendars = GsonFactory.obtain().fromJson(json, CalendarsList.class);
            }

            // Restore the calendar filter
            ArrayList<String> excluded =
                    savedInstanceState.getStringArrayList(STATE_KEY_EXCLUDED_CALENDARS);
            // A null excluded set means no calendar is filtered out, so it is only rebuilt when
            // one was saved.
            if (excluded != null) {
                UserCalendarsFilterObservable filter =
                        (UserCalendarsFilterObservable) filterObservable;
                filter.excludedCalendars = new StringSet();
                filter.excludedCalendars.addAll(excluded);
            }

            // Called after the fields are set, so fragments restored by the superclass can already
            // query the date and filter.
            super.onCreate(savedInstanceState);

            setContentView(R.layout.layout_app_bar_activity);
            setUpAppBar(R.id.appBar);
        }

        // Positions in this string array map to the content fragments below: 0 month, 1 agenda, 2
        // day.
        ViewModesAdapter viewModesAdapter =
                new ViewModesAdapter(getResources().getStringArray(
                        R.array.activity_calendar_view_modes));

        ActionBar actionBar = getSupportActionBar();
        // Clears the title flag so the list navigation spinner takes the title's place.
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(viewModesAdapter,
                new ActionBar.OnNavigationListener() {
                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                        // A restored view mode is reported once more; the fragment manager has
                        // already restored its content fragment, which is kept.
                        if (itemPosition == viewMode) {
                            return true;
                        }
                        // Recorded before the replace so a repeated report of the same position
                        // returns early above.
                        viewMode = itemPosition;

                        // Save the users view mode preference
                        savePreferredView(itemPosition);

                        // Replace the contents fragment
                        if (0 == itemPosition) {
                            // Replacing under the shared tag keeps exactly one content fragment in
                            // the container.
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            new MonthlyCalendarFragment(),
                                            FRAGMENT_TAG_CONTENT).commit();
                        } else if (1 == itemPosition) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            new AgendaFragment(),
                                            FRAGMENT_TAG_CONTENT).commit();
                        } else if (2 == itemPosition) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            new DailyCalendarFragment(),
                                            FRAGMENT_TAG_CONTENT).commit();
                        } else {
                            // Reached if the view-mode array offers a position past 2.
                            throw new UnsupportedOperationException("Unknown navigation index "
                                    + "of " + itemPosition);
                        }
                        return true;
                    }
                }
        );

        // On restore, the saved navigation item is selected again and the restored content
        // fragment is kept; the preference is applied only on a fresh start.
        if (null == savedInstanceState) {
            // Recover the view mode preference for this user
            int preferredView = loadPreferredView();
            // viewMode is still -1 here, so the navigation callback does not skip and it builds
            // the preferred fragment.
            actionBar.setSelectedNavigationItem(preferredView);
        } else {
            // Restoring viewMode first makes the callback for this selection match and return
            // early; a missing key falls back to the stored preference.
            viewMode = savedInstanceState.getInt(STATE_KEY_VIEW_MODE, loadPreferredView());
            actionBar.setSelectedNavigationItem(viewMode);
        }

        // Created once, but listened to only between onStart and onStop.
        calSource = new SpiceCalendarsSource();
        calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
            @Override
            public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {
                // Storing the list and invalidating the menu makes onPrepareOptionsMenu show the
                // filter item.
                CalendarActivity.this.calendars = calendars;
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onCalendarsNotFoundInCache(CalendarsSource source) {
                TokKnoxLog.i(TAG, "Calendars list not available in cache. Let's load from network.");
                // A cache miss falls through to a network load, whose result arrives in
                // onCalendarsLoaded.
                calSource.load();
            }
        };
    }

    /**
     * The preference is keyed by the current user's ID and defaults to 0, the monthly view.
     */
    private int loadPreferredView() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        return prefs.getInt(Session.getCurrent().getUserId(), 0);
    }

    private void savePreferredView(int viewPos) {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // apply writes the preference in the background, so the navigation callback is not
        // blocked.
        prefs.edit().putInt(Session.getCurrent().getUserId(), viewPos).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as epoch milliseconds; the restore rebuilds it with new DateTime(ms).
        outState.putLong(STATE_KEY_SELECTED_DATE, selectedDate.getDate().getMillis());
        String json = GsonFactory.obtain().toJson(selectedDate.getEvents());
        outState.putString(STATE_KEY_EVENTS_ON_SELECTED_DATE, json);

        if (calendars != null) {
            // Only written when loaded, matching the null check on restore.
            json = GsonFactory.obtain().toJson(calendars);
            outState.putString(STATE_KEY_CALENDARS, json);
        }

        // Copied into an ArrayList because that is the list type the Bundle stores.
        Set<String> excluded = ((UserCalendarsFilterObservable) filterObservable).excludedCalendars;
        if (excluded != null) {
            outState.putStringArrayList(STATE_KEY_EXCLUDED_CALENDARS,
                    new ArrayList<String>(excluded));
        }
        outState.putInt(STATE_KEY_VIEW_MODE, viewMode);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached before the source starts and loads, so the load result reaches
        // it.
        calSource.addListener(calSourceListener);
        ((SpiceCalendarsSource) calSource).start(this);

        if (calendars == null) {
            // Calendars already held from a restore or an earlier start are reused instead of
            // loaded again.
            calSource.load(true);
        } else {
            // Make sure filter option appears
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onStop() {
        ((SpiceCalendarsSource) calSource).stop();
        calSource.removeListener(calSourceListener);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_calendar, menu);

        String title = getString(R.string.action_choose_calendar);
        MenuItem item = menu.findItem(R.id.action_filter);
        // Appends an ellipsis character to the title, marking that a dialog follows.
        item.setTitle(title + Character.toString('\u2026'));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_add).setVisible(true);
        // The filter needs the calendar list to build its checkboxes, so it is hidden until
        // calendars is set.
        menu.findItem(R.id.action_filter).setVisible(calendars != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int optionId = item.getItemId();

        if (R.id.action_add == optionId) {
            // Request user input for the new event
            Class newEventClazz = CalendarModuleConfig.load(this).getNewEventActivityClass();
            if (newEventClazz == null) {
                newEventClazz = GpsNewEventActivity.class;
            }
            // The currently selected date is passed so the new event can start on it.
            startActivityForResult(
                    new Intent(this, newEventClazz).putExtra("FragArgKeys.NewEventDate",
                            selectedDate.getDate().getMillis()),
                    REQ_CODE_NEW_EVENT);
            result = true;
        } else if (R.id.action_filter == optionId) {
            // Only reachable when calendars is set, since the item is hidden otherwise; the
            // dialog's answer comes back in onCalendarsChosen.
            ChooseCalendarsDialog frag =
                    ChooseCalendarsDialog.newInstance(
                            R.string.action_choose_calendar,
                            calendars,
                            ((UserCalendarsFilterObservable) filterObservable)
                                    .getSelections(calendars));
            frag.show(getSupportFragmentManager(), "ChooseCalendarsDialog");
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Forward the back button press to the embedded calendar fragment
        Fragment frag = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        // Only the monthly fragment is offered the back press first; if it returns false the
        // activity handles it as usual.
        if (frag instanceof MonthlyCalendarFragment) {
            if (!((MonthlyCalendarFragment) frag).handleOnBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_CODE_VIEW_EVENT_DETAILS == requestCode) {
            // Either of these two result codes from the details activity triggers the refresh
            // below; any other result leaves the date alone.
            if ((1 == resultCode) || (2 == resultCode)) {
                // Force a refresh of the events in the currently selected date. We do it like this
                // to get the event to propagate throughout the interested listeners, keeping it
                // in sync with the main events list.
                selectedDate.setDate(selectedDate.getDate(), selectedDate.getEvents());
            }
        } else if (REQ_CODE_NEW_EVENT == requestCode) {
            // Create new event request; nothing to do
        } else {
            // Request codes not owned here go to the superclass, which may route them to
            // fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public DateTime getDate() {
        return selectedDate.getDate();
    }

    @Override
    public EventsList getEvents() {
        return selectedDate.getEvents();
    }

    @Override
    public void set(DateTime date, EventsList events) {
        // Goes through setDate so every observer of the selected date is notified.
        selectedDate.setDate(date, events);
    }

    @Override
    public Observable getObservable() {
        return selectedDate;
    }

    @Override
    public void onDatePicked(MonthViewFragment fragment, DateTime date, EventsList events) {
        // A date picked in the month view is published the same way as set, reaching all
        // observers.
        selectedDate.setDate(date, events);
    }

    @Override
    public void onEventSelected(BaseEventsListFragment fragment, EventImpl event) {
        // A configured details activity takes priority; null falls back to
        // ViewEventDetailsActivity.
        Class viewEventDetailsClazz = CalendarModuleConfig
                .load(this).getViewEventDetailsActivityClass();
        if (viewEventDetailsClazz == null) {
            viewEventDetailsClazz = ViewEventDetailsActivity.class;
        }
        startActivityForResult(new Intent(this, viewEventDetailsClazz)
                .putExtra("FragArgKeys.EventId", event.getId()),
                REQ_CODE_VIEW_EVENT_DETAILS);
    }

    @Override
    public void onEventSelected(DayViewFragment fragment, String eventId) {
        // Same lookup as the list-based overload, but the day view supplies only the event ID.
        Class viewEventDetailsClazz = CalendarModuleConfig.load(this)
                .getViewEventDetailsActivityClass();
        if (viewEventDetailsClazz == null) {
            viewEventDetailsClazz = ViewEventDetailsActivity.class;
        }
        startActivityForResult(
                new Intent(this, viewEventDetailsClazz)
                        .putExtra("FragArgKeys.EventId", eventId),
                REQ_CODE_VIEW_EVENT_DETAILS);
    }

    @Override
    public void onCalendarsChosen(ChooseCalendarsDialog fragment, boolean[] selections) {
        ((UserCalendarsFilterObservable) filterObservable).updateFilter(calendars, selections);
    }

    @Override
    public Observable getEventFilterObservable() {
        return filterObservable;
    }

    @Override
    public EventFilter getFilter() {
        // Safe to cast because filterObservable always holds a UserCalendarsFilterObservable,
        // which implements EventFilter.
        return (EventFilter) filterObservable;
    }

    /**
     * Feeds the action-bar spinner: each row shows a view-mode name with the organisation name
     * beneath it.
     */
    private static class ViewModesAdapter extends BaseAdapter {

        private String[] choices;
        private String orgName;

        public ViewModesAdapter(String[] choices) {
            this.choices = choices;
            // The organisation name is read once when the adapter is built and shown on every row.
            orgName = Session.getCurrent().getOrgName();
        }

        @Override
        public int getCount() {
            return choices.length;
        }

        @Override
        public Object getItem(int position) {
            return choices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Inflates and caches the text views in the tag only for a new view; recycled
                // views reuse the holder.
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.action_bar_spinner_item, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.primaryText = (TextView) convertView.findViewById(R.id.textPrimary);
                vh.secondaryText = (TextView) convertView.findViewById(R.id.textSecondary);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) convertView.getTag();
            vh.primaryText.setText(choices[position]);
            vh.secondaryText.setText(orgName);

            return convertView;
        }
    }

    private static class ViewHolder {
        public TextView primaryText, secondaryText;
    }

    /**
     * Holds the IDs of calendars the user has hidden and notifies observers when they change; a
     * null set means nothing is hidden.
     */
    private static class UserCalendarsFilterObservable extends Observable
            implements EventFilter {

        private Set<String> excludedCalendars;

        public UserCalendarsFilterObservable() {
            super();
        }

        /**
         * For each index, a true selection removes that calendar's ID and a false one adds it; for
         * calendars [A, B] and selections [true, false] the excluded set becomes {B}.
         */
        public void updateFilter(CalendarsList calendars, boolean[] newSelections) {
            int count = newSelections.length;
            for (int i = 0; i < count; i++) {
                if (newSelections[i] == true) {
                    if (excludedCalendars != null) {
                        excludedCalendars.remove(calendars.get(i).getId());
                    }
                } else {
                    if (excludedCalendars == null) {
                        // Created lazily on the first unchecked calendar.
                        excludedCalendars = new StringSet();
                    }
                    excludedCalendars.add(calendars.get(i).getId());
                }

            }
            // setChanged is required or notifyObservers does nothing; observers are notified after
            // every update, even one that changed nothing.
            setChanged();
            notifyObservers();
        }

        @Override
        public boolean shouldFilter(EventImpl event) {
            // True means the event belongs to a hidden calendar and should be left out.
            return excludedCalendars != null
                    && excludedCalendars.contains(event.getCalendarId());
        }

        public boolean[] getSelections(CalendarsList calendars) {
            // Returns a list of booleans for each calendar in the given list, true for those
            // that are selected
            boolean[] result = new boolean[calendars.size()];
            if (excludedCalendars == null) {
                // All calendars are selected
                Arrays.fill(result, true);
            } else {
                int i = 0;
                for (Calendar cal : calendars) {
                    // With excluded {B} and calendars [A, B], the result is [true, false], the
                    // form updateFilter expects back.
                    result[i++] = !excludedCalendars.contains(cal.getId());
                }
            }
            return result;
        }
    }
}
