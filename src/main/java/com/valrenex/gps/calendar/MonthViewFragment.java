package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.valrenex.gps.calendar.model.SelectedDate;
import com.valrenex.gps.calendar.ui.EventIndicatorDrawable;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.CalendarsSource;
import com.valrenex.tokknox.calendar.model.EventFilter;
import com.valrenex.tokknox.calendar.model.EventFilterSupplier;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.SpiceCalendarsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * Shows a grid for the current month.
 */
public class MonthViewFragment extends Fragment {

	private static final String TAG = "MonthViewFragment";

	// save the state of the fragment
	private static final String STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED = "StateKey.cachedCurMonthEventsLoaded";
	private static final String STATE_KEY_CALENDAR_COLORS = "StateKey.calendarColors";
	private static final String STATE_KEY_EVENTS_BY_DAY = "StateKey.eventsByDay";

	/**
	 * True once events for this month have been delivered at least once; it decides whether the
	 * next load asks for the cache first, and it survives recreation through the saved state.
	 */
	private boolean cachedCurMonthEventsLoaded;

	// user creates the dependency
	private OnDatePickedListener onDatePickedListener;

	// user creates the dependency
	private EventFilterSupplier filterSupplier;

	// user creates the dependency
	private SelectedDate selectedDate;

	// monitors the selected date observable
	private Observer selectedDateObserver;

	// loads the calendars observable
	private CalendarsSource calSource;
	// register requests for calendars to this listener
	private CalendarsSource.CalendarsSourceListener calSourceListener;

	// loads the events observable
	private EventsSource eventsSource;
	// register requests for events to this listener
	private EventsSource.EventsSourceListener eventsSourceListener;

	// List of calendars and their colors. Key is the Calendar.id. Value is the
	// color
	private Map<String, Integer> calendarColors;

	// first day of month
	private DateTime monthStart;

	// first day of next month
	private DateTime monthEnd;

	// all the distinct events in this month by day of the month
	private EventsList[] eventsByDay;

	// all the distinct event IDs on this month
	private StringSet eventIds;

	// the grid of the month
	private CalendarPickerView calendarView;

	// calendar cell decorator
	private MyCalendarCellDecorator calCellDecorator;

	/**
	 * 
	 * @param start
	 *            first day of the month to show
	 */
	public static MonthViewFragment newInstance(DateTime start) {
		if (start == null) {
			throw new IllegalArgumentException("Must supply the start time of the month");
		}
		Bundle args = new Bundle();
		// The month start is passed as epoch millis; onCreate treats -1 as "absent".
		args.putLong("FragArgKeys.Start", start.getMillis());

		MonthViewFragment frag = new MonthViewFragment();
		frag.setArguments(args);

		return frag;
	}

	public MonthViewFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The hosting activity must implement OnDatePickedListener, SelectedDate and
		// EventFilterSupplier, otherwise attaching fails with a ClassCastException.
		this.onDatePickedListener = (OnDatePickedListener) activity;
		this.selectedDate = (SelectedDate) activity;
		this.filterSupplier = (EventFilterSupplier) activity;

		Resources res = activity.getResources();

		// need to pick correct function based on API version
		// otherwise receive deprecation warnings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Resources.Theme theme = activity.getTheme();
			calCellDecorator = new MyCalendarCellDecorator(res.getDimensionPixelSize(R.dimen.event_indicator_size),
					res.getColor(R.color.event_indicator_selected_date, theme),
					res.getColor(R.color.event_indicator_non_selected_date, theme),
					res.getColor(R.color.event_indicator_today, theme),
					res.getColor(android.R.color.transparent, theme), this.filterSupplier);
		} else {
			// deprecated method
			calCellDecorator = new MyCalendarCellDecorator(res.getDimensionPixelSize(R.dimen.event_indicator_size),
					res.getColor(R.color.event_indicator_selected_date),
					res.getColor(R.color.event_indicator_non_selected_date),
					res.getColor(R.color.event_indicator_today),
					res.getColor(android.R.color.transparent), this.filterSupplier);
		}
		// Registered here and removed in onDetach so filter changes redraw the grid only while
		// attached.
		this.filterSupplier.getEventFilterObservable().addObserver(calCellDecorator);
	}

	@Override
	public void onDetach() {
		this.filterSupplier.getEventFilterObservable().deleteObserver(calCellDecorator);
		this.filterSupplier = null;
		this.calCellDecorator = null;

		if (this.selectedDateObserver != null) {
			this.selectedDate.getObservable().deleteObserver(this.selectedDateObserver);
		}
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long ms = -1;
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				// recover current month arguments (if it exists)
				ms = args.getLong("FragArgKeys.Start", -1);
			}
		} else {
			// recover the last state
			this.cachedCurMonthEventsLoaded = savedInstanceState.getBoolean(STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED);

			// The saved state stores the month start under the same key as the arguments, so both
			// paths recover it the same way.
			ms = savedInstanceState.getLong("FragArgKeys.Start", -1);

			String json = savedInstanceState.getString(STATE_KEY_CALENDAR_COLORS);
			if (json != null) {
				Type type = new TypeToken<Map<String, Integer>>() {
				}.getType();
				this.calendarColors = GsonFactory.obtain().fromJson(json, type);
			}

			json = savedInstanceState.getString(STATE_KEY_EVENTS_BY_DAY);
			if (json != null) {
				this.eventsByDay = GsonFactory.obtain().fromJson(json, EventsList[].class);
			}

			// The event id set is rebuilt from the restored days because it is not saved itself;
			// an event spanning several days is added once per day, which the set collapses.
			if (this.eventsByDay != null) {
				this.eventIds = new StringSet();

				for (EventsList dayEvents : this.eventsByDay) {
					if (dayEvents != null) {
						for (EventImpl event : dayEvents) {
							this.eventIds.add(event.getId());
						}
					}
				}
			}
		}

		// Reached when neither the arguments nor the saved state carried a month start.
		if (-1 == ms) {
			throw new IllegalArgumentException(
					"Missing the start time of the month in fragment arguments or saved instance state");
		}

		this.monthStart = new DateTime(ms);
		// The end is the first instant of the next month and is used as the end bound for the grid
		// and the event loads.
		this.monthEnd = this.monthStart.plusMonths(1);

		this.calSource = new SpiceCalendarsSource();
		this.calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {

			@Override
			public void onCalendarsLoaded(CalendarsSource source, CalendarsList calendars) {

				if (MonthViewFragment.this.calendarColors == null) {
					MonthViewFragment.this.calendarColors = new HashMap<String, Integer>();
				} else {
					MonthViewFragment.this.calendarColors.clear();
				}

				int defaultTeamColor = getResources().getColor(R.color.calendar_team);
				int defaultUserColor = getResources().getColor(R.color.calendar_user);

				for (Calendar cal : calendars) {

					// pick up the color from the Calendar.Info object
					// if Calendar.Info doesnt exist, assign a default color
					// depending on calendar type (user or team)
					Calendar.Info info = cal.getInfo();

					int calendarColor = 0;

					// test for available color
					if (info != null) {
						// the color value from service does not include its
						// alpha value; need to add solid alpha
						calendarColor = 0xFF000000 | info.color;
					}
					// assign default color depending on calendar type
					else {
						// A calendar with no organization id is treated as a personal calendar,
						// otherwise as a team calendar.
						if (StringUtils.isBlank(cal.getOrgId())) {
							calendarColor = defaultUserColor;
						} else {
							calendarColor = defaultTeamColor;
						}
					}

					MonthViewFragment.this.calendarColors.put(cal.getId(), calendarColor);
				}

				// now we load the events on this month from the list of
				// calendars
				MonthViewFragment.this.eventsSource.load( //
						MonthViewFragment.this.calendarColors.keySet(), // calendars
						MonthViewFragment.this.monthStart, // start
						MonthViewFragment.this.monthEnd, // end
						1, // offset per page
						!cachedCurMonthEventsLoaded);
			}

			@Override
			public void onCalendarsNotFoundInCache(CalendarsSource source) {
				TokKnoxLog.i(TAG, "List of calendars not found in cache. Let's load from network.");

				// REVISIT - we may need to return default color codes here so
				// that we can still show events
				MonthViewFragment.this.calSource.load();
			}
		};

		this.eventsSource = new SpiceEventsSource();
		this.eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {

			@Override
			public void onEventsLoaded(EventsSource source, EventsList events, Set<String> calendarIds,
					DateTime start, DateTime end) {
				// Only events whose requested start equals this fragment's month are accepted, so
				// results for neighbouring months sharing the sources are ignored.
				if (start.equals(MonthViewFragment.this.monthStart)) {
					// only interested in the start and end of the current month
					// on display
					MonthViewFragment.this.onEventsLoaded(events);

					// if this request is from local cache
					// request for this month again.
					// we are not supposed to load events this time but to only
					// update the month
					if (!cachedCurMonthEventsLoaded) {

						// cached events loaded; set flag to true
						MonthViewFragment.this.cachedCurMonthEventsLoaded = true;

						// now update the month
						MonthViewFragment.this.eventsSource.load( //
								calendarIds, // calendars
								MonthViewFragment.this.monthStart, // start
								MonthViewFragment.this.monthEnd, // end
								1 // offset per page
								);
					}
				}
			}
		};

		// monitors the selected date observable
		// if selected date moved to another month, refresh the
		// CalendarPickerView without a selection
		this.selectedDateObserver = new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				DateTime newDate = MonthViewFragment.this.selectedDate.getDate();

				// Both month and year are compared so the same month of another year counts as a
				// different month. Re-initialising the grid drops the selection that moved away.
				if (newDate.getMonthOfYear() != MonthViewFragment.this.monthStart.getMonthOfYear()
						|| newDate.getYearOfEra() != MonthViewFragment.this.monthStart.getYearOfEra()) {
					// not the same visible month and year

					if (MonthViewFragment.this.calendarView != null) {

						// update the grid
						MonthViewFragment.this.calendarView.init(MonthViewFragment.this.monthStart.toDate(),
								MonthViewFragment.this.monthEnd.toDate());
					}
				}
			}
		};

		this.selectedDate.getObservable().addObserver(this.selectedDateObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the state of current fragment
		outState.putBoolean(STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED, this.cachedCurMonthEventsLoaded);
		outState.putLong("FragArgKeys.Start", this.monthStart.getMillis());

		if (this.calendarColors != null) {
			outState.putString(STATE_KEY_CALENDAR_COLORS, GsonFactory.obtain().toJson(this.calendarColors));
		}
		if (this.eventsByDay != null) {
			outState.putString(STATE_KEY_EVENTS_BY_DAY, GsonFactory.obtain().toJson(this.eventsByDay));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_month_view, container, false);
		this.calendarView = (CalendarPickerView) layout.findViewById(R.id.calendarView);
		this.calendarView.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

			@Override
			public void onDateUnselected(Date date) {
			}

			@Override
			public void onDateSelected(Date date) {

				// Taps are ignored until events have been loaded or restored, so the listener
				// never receives a picked date without its day array.
				if (MonthViewFragment.this.eventsByDay != null) {

					// find out if we click on an actual selected date
					DateTime dt = new DateTime(date.getTime());

					int dayOfMonth = dt.getDayOfMonth();

					MonthViewFragment.this.onDatePickedListener.onDatePicked(MonthViewFragment.this //
							, dt //
							, MonthViewFragment.this.eventsByDay[dayOfMonth - 1] //
					);
				}
			}
		});

		ArrayList<CalendarCellDecorator> decorators = new ArrayList<CalendarCellDecorator>(1);
		decorators.add(this.calCellDecorator);
		this.calendarView.setDecorators(decorators);

		// test for current selected date. if inside this cal,
		// select it by default
		DateTime selection = this.selectedDate.getDate();

		// The selection is preset only when the selected date falls inside this month and year.
		if (selection.getMonthOfYear() == this.monthStart.getMonthOfYear()
				&& selection.getYearOfEra() == this.monthStart.getYearOfEra()) {
			this.calendarView //
					.init(this.monthStart.toDate(), this.monthEnd.toDate()) //
					.withSelectedDate(selection.toDate());
		} else {
			this.calendarView //
					.init(this.monthStart.toDate(), this.monthEnd.toDate());
		}

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Events restored from saved state are already present, so the grid is redrawn for the
		// decorator to show their indicators without waiting for a load.
		if (this.eventsByDay != null) {

			// wake up the onscreen components
			((BaseAdapter) this.calendarView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		this.calSource.addListener(this.calSourceListener);
		((SpiceCalendarsSource) this.calSource).start(getActivity());

		this.eventsSource.addListener(this.eventsSourceListener);
		((SpiceEventsSource) this.eventsSource).start(getActivity());

		// Without calendar colors, calendars are loaded first and the listener then loads the
		// events; with them, events are reloaded directly. No load is issued when there are no
		// calendar ids.
		if (this.calendarColors == null) {
			this.calSource.load(true);
		} else {
			// use cached calendar metadata but still try to
			// (re)load events for this month
			Set<String> calIds = this.calendarColors.keySet();
			if (calIds.size() > 0) {
				this.eventsSource.load(calIds // calendars
						, this.monthStart // start
						, this.monthEnd // end
						, 1 // offset
						, !this.cachedCurMonthEventsLoaded //
				);
			}
		}
	}

	@Override
	public void onStop() {

		((SpiceEventsSource) this.eventsSource).stop();
		this.eventsSource.removeListener(this.eventsSourceListener);

		((SpiceCalendarsSource) this.calSource).stop();
		this.calSource.removeListener(this.calSourceListener);

		super.onStop();
	}

	/**
	 * Sets the events on this month.
	 * 
	 * @param events
	 */
	private void onEventsLoaded(EventsList events) {
		// at first load, create an array with the size of
		// the number of days in the current month
		if (this.eventsByDay == null) {
			// Sized for the longest month so any day-of-month d maps to index d - 1 (0..30); in
			// shorter months the trailing slots simply stay null.
			this.eventsByDay = new EventsList[31];
			this.eventIds = new StringSet();
		}

		// clean up our previous events
		// so we can rebuild it
		Arrays.fill(this.eventsByDay, null);
		this.eventIds.clear();

		if (events.size() > 0) { // TODO - handle non events

			// compute the range of days that this event spans
			// then add this event to all days which it spans

			for (EventImpl evt : events) {
				// Both ends are truncated to midnight so the walk below counts whole days
				// inclusively; an event from 23:00 to 01:00 next day lands on two days.
				DateTime start = new DateTime(evt.getStartTime().getTimeInMillis()).withTimeAtStartOfDay();
				DateTime end = new DateTime(evt.getEndTime().getTimeInMillis()).withTimeAtStartOfDay();

				MutableDateTime walker = new MutableDateTime(start.isBefore(this.monthStart)
						? this.monthStart.withTimeAtStartOfDay() : start);
				// walk thru the days. One by one day. until we reach the end
				while (!walker.isAfter(end)) {

					// until we reach beyond our current month
					if (walker.getMonthOfYear() != this.monthStart.getMonthOfYear()) {
						// Events that run past the last day of this month stop here, so an event
						// from the 30th to the 3rd of next month only fills the 30th and 31st. The
						// walker starts no earlier than this month's first day, so days before
						// this month are skipped.
						break;
					}

					// get the list of events on this day
					EventsList dayEvents = this.eventsByDay[walker.getDayOfMonth() - 1];

					if (dayEvents == null) {
						// create it if we find it the first time
						dayEvents = new EventsList();
						this.eventsByDay[walker.getDayOfMonth() - 1] = dayEvents;
					}

					// add this event to the day
					dayEvents.add(evt);

					// next day
					walker.addDays(1);
				}

				// event has no color of its own; use its calendar's color
				int color = evt.getColor();
				if (color == 0) {
					// A zero event color means "no color of its own"; the calendar color is looked
					// up by calendar id and, like every color here, already carries a solid alpha.
					evt.setColor(this.calendarColors.get(evt.getCalendarId()));
				}

				// tracker
				// so we know all the distinct IDs this month
				this.eventIds.add(evt.getId());
			}
		}

		((BaseAdapter) this.calendarView.getAdapter()).notifyDataSetChanged();

		// test for current selected date. if inside this cal,
		DateTime selection = this.selectedDate.getDate();
		if (selection.getMonthOfYear() == this.monthStart.getMonthOfYear()
				&& selection.getYearOfEra() == this.monthStart.getYearOfEra()) {

			Date selected = this.calendarView.getSelectedDate();
			// The selected date is pushed again only when the grid actually has a selection, so
			// observers receive the rebuilt event list for that day.
			if (selected != null) {

				// update the current selected event
				// on the viewpager
				this.selectedDate.set( //
						selection, //
						this.eventsByDay[selection.getDayOfMonth() - 1]);
			}
		}
	}

	/**
	 * Get the current list of events for this month on the supplied date.
	 */
	public EventsList getEventsOnDate(DateTime date) {
		if (date == null) {
			throw new IllegalArgumentException("Must supply the date");
		}
		// Returns null for dates outside this month; a date inside it whose day has no events also
		// yields null.
		if (this.monthStart.getYearOfEra() != date.getYearOfEra()
				|| this.monthStart.getMonthOfYear() != date.getMonthOfYear()) {
			// not this month
			return null;
		}
		// Assumes events have already been loaded or restored; before that the array is null.
		return this.eventsByDay[date.getDayOfMonth() - 1];
	}

	public interface OnDatePickedListener {
		/**
		 * 
		 * @param dt
		 *            Current picked DateTime
		 * @param events
		 *            Events on this date
		 */
		void onDatePicked(MonthViewFragment thisFragment, DateTime dt, EventsList events);
	}

	/**
	 * Draws an event indicator on each day cell and refreshes the grid when
	 * the event filter changes.
	 */
	private class MyCalendarCellDecorator implements CalendarCellDecorator, Observer {

		private final int indicatorSize;
		private final int colorSelectedDate;
		private final int colorNonSelectedDate;
		private final int colorToday;
		private final int colorNone;
		private EventFilterSupplier filterSupplier;
		private EventFilter filter;

		public MyCalendarCellDecorator( //
				int indicatorSize //
				, int colorSelectedDate //
				, int colorNonSelectedDate //
				, int colorToday //
				, int colorNone //
				, EventFilterSupplier filterSupplier //
		) {
			this.indicatorSize = indicatorSize;
			this.colorSelectedDate = colorSelectedDate;
			this.colorNonSelectedDate = colorNonSelectedDate;
			this.colorToday = colorToday;
			this.colorNone = colorNone;
			this.filterSupplier = filterSupplier;
			this.filter = this.filterSupplier.getFilter();
		}

		/**
		 * Looks only at the day of month, so it relies on the grid showing just this month's
		 * dates. A day counts as having an event when at least one of its events passes the
		 * current filter, or when no filter is set.
		 */
		private boolean hasEvent(Date date) {
			boolean found = false;

			if (MonthViewFragment.this.eventsByDay != null) {

				java.util.Calendar javaCal = java.util.Calendar.getInstance();
				javaCal.setTime(date);
				int day = javaCal.get(java.util.Calendar.DAY_OF_MONTH);

				if (MonthViewFragment.this.eventsByDay[day - 1] != null) {

					if (this.filter != null) {
						// has Event Filter
						for (EventImpl evt : MonthViewFragment.this.eventsByDay[day - 1]) {
							if (!this.filter.shouldFilter(evt)) {
								// found one event that does not filter out
								// accept this date
								found = true;
								break;
							}
						}

						// else all are filtered out
					} else {
						// no Event Filter
						// any event exists means found
						found = true;
					}
				}

				// else no event here
			}
			// else no events

			return found;
		}

		/**
		 * Draw an event indicator based on events in the eventsByDay array
		 */
		@Override
		public void decorate(CalendarCellView cell, Date date) {

			int color;
			// Days that cannot be selected never show an indicator color, even when the day array
			// holds events for them.
			if (cell.isSelectable() && hasEvent(date)) {
				// is an event date that has event(s)

				if (cell.isSelected()) {
					color = this.colorSelectedDate;
				} else {
					if (cell.isToday()) {
						color = this.colorToday;
					} else {
						color = this.colorNonSelectedDate;
					}
				}
			} else {
				// is null, does not have event, non-selectable day
				color = this.colorNone;
			}

			// create the indicator
			EventIndicatorDrawable d = new EventIndicatorDrawable(this.indicatorSize, color);

			// now use this indicator
			cell.getDayOfMonthTextView().setCompoundDrawables(null, null, null, d);
		}

		/**
		 * Filter supplier notifies us that its filter has been changed.
		 */
		@Override
		public void update(Observable observable, Object data) {

			// get the changed filter
			this.filter = this.filterSupplier.getFilter();

			// refresh myself
			if (MonthViewFragment.this.calendarView != null) {

				// test for current selected date. if inside this cal,
				DateTime selection = MonthViewFragment.this.selectedDate.getDate();
				if (selection.getMonthOfYear() == MonthViewFragment.this.monthStart.getMonthOfYear()
						&& selection.getYearOfEra() == MonthViewFragment.this.monthStart.getYearOfEra()) {

					MonthViewFragment.this.calendarView //
							.init(MonthViewFragment.this.monthStart.toDate(), MonthViewFragment.this.monthEnd.toDate()) //
							.withSelectedDate(selection.toDate());
				} else {
					MonthViewFragment.this.calendarView //
							.init(MonthViewFragment.this.monthStart.toDate(), MonthViewFragment.this.monthEnd.toDate());
				}
			}
		}
	}
}
