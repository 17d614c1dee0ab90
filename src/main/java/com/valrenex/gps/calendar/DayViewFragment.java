/*
 * Shows one day's events in a DayView, colored per calendar. It first loads the calendar list to
 * build a calendar-ID-to-color map. It then requests events for the day's month and the month
 * before, and keeps events starting on this day or, from the earlier month, ending no earlier than
 * the day's start. The event list, its ID set, the colors and two reload flags survive in instance
 * state. The host activity must implement both OnEventSelectedListener and EventFilterSupplier,
 * and filter changes trigger a redraw. Listeners are attached and sources started in onStart, then
 * stopped and detached in onStop.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrenex.gps.calendar.ui.DayView;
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
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;

public class DayViewFragment extends Fragment {
	
	/** Log tag. */
	private static final String TAG = "DayViewFragment";

	/**
	 * Instance-state keys; the day's millis use the literal "FragArgKeys.Start" in both the
	 * arguments and the saved state.
	 */
	private static final String STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED = "StateKey.cachedCurMonthEventsLoaded";
	private static final String STATE_KEY_CACHED_PREV_MONTH_EVENTS_LOADED = "StateKey.cachedPrevMonthEventsLoaded";
	private static final String STATE_KEY_MY_EVENTS = "StateKey.myEvents";
	private static final String STATE_KEY_CALENDAR_COLORS = "StateKey.calColors";
	
	/**
	 * Interface that must be implemented by the host activity to be notified of user selection
	 * of an event.
	 */
	public interface OnEventSelectedListener {
		
		/**
		 * Callback method invoked when an event is clicked.
		 * 
		 * @param frag the fragment that originated the event.
		 * @param eventId the ID of the selected event.
		 */
		void onEventSelected( DayViewFragment frag, String eventId );
		
	}
	
	private OnEventSelectedListener onEventSelectedListener;
	private EventFilterSupplier filterSupplier;
	/**
	 * Events kept for this day; eventIds holds exactly their IDs so overlapping or repeated loads
	 * never add the same event twice.
	 */
	private EventsList events;
	private Set<String> eventIds;
	private DayView dayView;
	private CalendarsSource calSource;
	private EventsSource eventsSource;
	/**
	 * Maps calendar ID to an opaque ARGB color. It stays null until calendars load and serves as
	 * the readiness marker; its keys are also the calendar IDs whose events are requested.
	 */
	private Map<String, Integer> calendarColors;
	private DateTime date;
	/**
	 * Set once the first event delivery for the day's month (or the previous month) has been
	 * handled and a follow-up load issued; both feed the last argument of the loads in loadEvents.
	 */
	private boolean cachedCurMonthEventsLoaded;
	private boolean cachedPrevMonthEventsLoaded;
	/**
	 * True when the day is before today; such days skip the minute-by-minute elapsed-time updates.
	 */
	private boolean inThePast;
	private BroadcastReceiver timeChangedListener;
	private IntentFilter timeChangedFilter;
	private Observer filterObserver;
	private CalendarsSource.CalendarsSourceListener calSourceListener;
	private EventsSource.EventsSourceListener eventsSourceListener;

	
	/**
	 * Stores the start of the given day as epoch millis in the arguments; a null date throws
	 * IllegalArgumentException.
	 */
	public static DayViewFragment newInstance( DateTime date ) {
		if ( date == null ) {
			throw new IllegalArgumentException( "Must supply the date to be shown" );
		}
		final Bundle args = new Bundle();
		args.putLong( "FragArgKeys.Start", date.withTimeAtStartOfDay().getMillis() );
		final DayViewFragment frag = new DayViewFragment();
		frag.setArguments( args );
		return frag;
	}
	
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Both casts throw ClassCastException unless the activity implements both interfaces.
		onEventSelectedListener = (OnEventSelectedListener) activity;
		filterSupplier = (EventFilterSupplier) activity;
		filterObserver = new Observer() {
			@Override
			public void update( Observable observable, Object data ) {
				// The filter may change before the view is created or any events exist, so the
				// redraw waits for both.
				if ( dayView != null && events != null ) {
					displayEvents();
				}
			}
		};
		filterSupplier.getEventFilterObservable().addObserver( filterObserver );
	}
	
	@Override
	public void onDetach() {
		// Removes the observer so the activity's observable no longer calls back into a detached
		// fragment.
		filterSupplier.getEventFilterObservable().deleteObserver( filterObserver );
		filterSupplier = null;
		super.onDetach();
	}


	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// -1 is the "no date" sentinel; a later check turns it into IllegalArgumentException.
		long ms = -1;
		if ( savedInstanceState == null ) {
			final Bundle args = getArguments();
			if ( args != null ) {
				ms = args.getLong( "FragArgKeys.Start", -1 );
			}
		} else {
			cachedCurMonthEventsLoaded = savedInstanceState.getBoolean( STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED );
			cachedPrevMonthEventsLoaded = savedInstanceState.getBoolean( STATE_KEY_CACHED_PREV_MONTH_EVENTS_LOADED );
			ms = savedInstanceState.getLong( "FragArgKeys.Start", -1 );
			
			String json = savedInstanceState.getString( STATE_KEY_MY_EVENTS );
			if ( json != null ) {
				events = GsonFactory.obtain().fromJson( json, EventsList.class );
				// Always initialize IDs to make sure both are in sync
				eventIds = new HashSet<String>();
				for ( EventImpl e : events ) {
					eventIds.add( e.getId() );
				}
			}
			
			json = savedInstanceState.getString( STATE_KEY_CALENDAR_COLORS );
			if ( json != null ) {
				// A TypeToken keeps the generic Map<String,Integer> type for Gson, which a plain
				// class literal cannot carry.
				final Type t = new TypeToken<Map<String,Integer>>() {}.getType();
				calendarColors = GsonFactory.obtain().fromJson( json, t );
			}
		}
		
		if ( -1 == ms ) {
			throw new IllegalArgumentException( "Missing date in fragment arguments or saved instance state" );
		}
		
		// Normalizes to midnight in the default time zone so comparisons with "today" work on
		// whole days.
		date = new DateTime( ms ).withTimeAtStartOfDay();
		
		// See if the date supplied is in the past or not.
		final DateTime today = new DateTime().withTimeAtStartOfDay();
		if ( date.isBefore( today ) ) {
			inThePast = true;
		}
		
		calSource = new SpiceCalendarsSource();
		calSourceListener = new CalendarsSource.SimpleCalendarsSourceListener() {
			@Override
			public void onCalendarsLoaded( CalendarsSource source, CalendarsList calendars ) {
				if ( calendarColors == null ) {
					calendarColors = new HashMap<String, Integer>();
				} else {
					calendarColors.clear();
				}
				final int defaultTeamColor = getResources().getColor( R.color.calendar_team );
				final int defaultUserColor = getResources().getColor( R.color.calendar_user );
				for ( Calendar cal : calendars ) {
					Calendar.Info info = cal.getInfo();
					int color;
					if ( info != null ) {
						// Forces full alpha onto the calendar color, e.g. 0x3366cc becomes
						// 0xff3366cc.
						color = 0xff000000 | info.color;
					} else {
						// Without info, a calendar with a blank org ID gets the user color; any
						// other gets the team color.
						color = StringUtils.isBlank( cal.getOrgId() ) ? defaultUserColor : defaultTeamColor;
					}
					calendarColors.put( cal.getId(), color );
				}
				// Events are requested only after colors exist, because the color map's keys are
				// the calendar IDs to load.
				loadEvents();
			}
			
			@Override
			public void onCalendarsNotFoundInCache( CalendarsSource source ) {
				TokKnoxLog.i( TAG, "List of calendars not found in cache. Let's load from network." );
				// A cache miss triggers the no-argument load, whose result arrives again in
				// onCalendarsLoaded.
				calSource.load();
			}

		};
		
		eventsSource = new SpiceEventsSource();
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
			@Override
			public void onEventsLoaded( EventsSource source, EventsList loadedEvents, Set<String> calendarIds, DateTime start, DateTime end ) {
				// Event deliveries can arrive before the calendar colors; they are dropped, and
				// loadEvents re-requests them once colors exist.
				if ( calendarColors == null ) {
					TokKnoxLog.w( TAG, "Ignored events loaded notification as initialization is not yet ready." );
					return;
				}
				
				final int myMonth = date.getMonthOfYear();
				final int myYear = date.getYearOfEra();
				final int loadedMonth = start.getMonthOfYear();
				final int loadedYear = start.getYearOfEra();
				
				// The month is identified by the delivered range's start, not by each event's own
				// date.
				if ( myMonth == loadedMonth && myYear == loadedYear ) {
					// Events loaded for current month. Now filter those of my day.
					if ( events == null ) {
						events = new EventsList();
					}
					if ( eventIds == null ) {
						eventIds = new HashSet<String>();
					}
					final int myDayOfMonth = date.getDayOfMonth();
					for ( EventImpl evt : loadedEvents ) {
						final DateTime t = new DateTime( evt.getStartTime().getTimeInMillis() );
						final String eventId = evt.getId();
						// Within the matched month, an equal day of month means the same date.
						// Only the start time is compared, so an event that started earlier in the
						// month is not picked up here.
						if ( myDayOfMonth == t.getDayOfMonth() && !eventIds.contains( eventId ) ) {
							events.add( evt );
							eventIds.add( eventId );
						}
					}
					if ( !cachedCurMonthEventsLoaded ) {
						// Cached events for the current month came in; load this month again from the source
						cachedCurMonthEventsLoaded = true;
						final DateTime curMonthStart = date.withDayOfMonth( 1 );
						final DateTime curMonthEnd = curMonthStart.plusMonths( 1 );
						eventsSource.load( calendarIds, curMonthStart, curMonthEnd, 1 );
					}
				} else if ( myMonth > 1 && loadedMonth == myMonth - 1 && myYear == loadedYear || 
							myMonth == 1 && loadedMonth == 12 && loadedYear == myYear - 1 ) {
					// Events loaded for previous month. 
					// We only filter those whose ending date isn't before this day.
					if ( events == null ) {
						events = new EventsList();
					}
					if ( eventIds == null ) {
						eventIds = new HashSet<String>();
					}
					// The branch accepts the month before the day's month, wrapping a January day
					// back to December of the previous year.
					for ( EventImpl evt : loadedEvents ) {
						final DateTime t = new DateTime( evt.getEndTime().getTimeInMillis() );
						final String eventId = evt.getId();
						// Keeps events ending at or after midnight of this day, so an event
						// starting in the previous month and running into this day is shown.
						if ( !t.isBefore( date ) && !eventIds.contains( eventId ) ) {
							events.add( evt );
							eventIds.add( eventId );
						}
					}
					if ( !cachedPrevMonthEventsLoaded ) {
						// Cached events for the previous month came in; load that month again from the source
						cachedPrevMonthEventsLoaded = true;
						final DateTime curMonthStart = date.withDayOfMonth( 1 );
						final DateTime prevMonthStart = curMonthStart.minusMonths( 1 );
						// The previous month's range ends exactly where the day's month starts.
						eventsSource.load( calendarIds, prevMonthStart, curMonthStart, 1 );
					}
				}
			
				// Redraws after every delivery, including ones for months that matched neither
				// branch.
				displayEvents();
			}
		};
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( STATE_KEY_CACHED_CUR_MONTH_EVENTS_LOADED, cachedCurMonthEventsLoaded );
		outState.putBoolean( STATE_KEY_CACHED_PREV_MONTH_EVENTS_LOADED, cachedPrevMonthEventsLoaded );
		// Saved as midnight millis; onCreate reads it back under the same key.
		outState.putLong( "FragArgKeys.Start", date.getMillis() );
		if ( events != null ) {
			final Gson gson = GsonFactory.obtain();
			outState.putString( STATE_KEY_MY_EVENTS, gson.toJson( events ) );
		}
		if ( calendarColors != null ) {
			final Gson gson = GsonFactory.obtain();
			outState.putString( STATE_KEY_CALENDAR_COLORS, gson.toJson( calendarColors ) );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		final View layout = inflater.inflate( R.layout.fragment_day_view, container, false );
		final TextView dateTV = (TextView) layout.findViewById( R.id.date );
		// Header shows weekday, date and year in the device locale.
		dateTV.setText( DateUtils.formatDateTime( getActivity(), date.getMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY ) );
		layout.findViewById( R.id.date ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Tapping the date header scrolls the schedule to the current time.
				dayView.scrollToCurrentTime();
			}
		});
		
		dayView = (DayView) layout.findViewById( R.id.dayView );
		// A past day shows all 24 hours as elapsed. For other days, the elapsed period runs from
		// the day's midnight to now.
		if ( inThePast ) {
			dayView.adjustElapsedTime( Period.hours( 24 ) );
		} else {
			final Period elapsed = new Period( date, new DateTime() );
			dayView.adjustElapsedTime( elapsed );
		}
		dayView.setOnScheduleClickedListener( new DayView.OnScheduleClickedListener() {
			@Override
			public void onScheduleClicked( DayView v, Object tag ) {
				// The tag is the event ID passed as the last argument of addSchedule in
				// displayEvents.
				onEventSelectedListener.onEventSelected( DayViewFragment.this, (String) tag );
			}
		});
		return layout;
	}
	
	@Override
	public void onViewStateRestored( Bundle savedInstanceState ) {
		super.onViewStateRestored( savedInstanceState );
		// Only today's view scrolls to the current time automatically, posted 500 ms later.
		if ( date.equals( new DateTime().withTimeAtStartOfDay() ) ) {
			dayView.postDelayed( new Runnable() {
				@Override
				public void run() {
					dayView.scrollToCurrentTime();
				}
			}, 500 );
		}
		// Events restored from saved state are drawn here, since onStart does not reload them.
		if ( events != null ) {
			displayEvents();
		}
	}
	
	@Override
	public void onPause() {
		if ( timeChangedListener != null ) {
			// Registered only in onResume for days not in the past, so the null check covers past
			// days.
			getActivity().unregisterReceiver( timeChangedListener );
			// Recreated and registered again on resume if still needed
			timeChangedListener = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// ACTION_TIME_TICK arrives every minute and advances the elapsed time. Time or time-zone
		// changes only recompute inThePast, which takes effect at the next resume.
		if ( !inThePast ) {
			if ( timeChangedListener == null ) {
				timeChangedListener = new BroadcastReceiver() {
					@Override
					public void onReceive( Context context, Intent intent ) {
						final String action = intent.getAction();
						if ( StringUtils.equals( Intent.ACTION_TIME_TICK, action ) ) {
							if ( dayView != null ) {
								final Period elapsed = new Period( date, new DateTime() );
								dayView.adjustElapsedTime( elapsed );
							}
						} else {
							inThePast = date.isBefore( new DateTime().withTimeAtStartOfDay() );
						}
					}
				};
				timeChangedFilter = new IntentFilter();
				timeChangedFilter.addAction( Intent.ACTION_TIME_TICK );
				timeChangedFilter.addAction( Intent.ACTION_TIMEZONE_CHANGED );
				timeChangedFilter.addAction( Intent.ACTION_TIME_CHANGED );
			}
			// Registered on each resume because onPause unregisters and drops the receiver.
			getActivity().registerReceiver( timeChangedListener, timeChangedFilter );
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Listeners are added before the sources start, so no early result is missed.
		calSource.addListener( calSourceListener );
		((SpiceCalendarsSource) calSource).start( getActivity() );

		eventsSource.addListener( eventsSourceListener );
		((SpiceEventsSource) eventsSource).start( getActivity() );
		
		// With no colors the calendars load first, passing true to load. With colors but no events
		// only events load. With both, the restored data is already drawn.
		if ( calendarColors == null ) {
			calSource.load( true );
		} else if ( events == null ) {
			loadEvents();
		}
	}

	@Override
	public void onStop() {
		((SpiceEventsSource) eventsSource).stop();
		eventsSource.removeListener( eventsSourceListener );
		
		((SpiceCalendarsSource) calSource).stop();
		calSource.removeListener( calSourceListener );
		
		super.onStop();
	}
	
	private void loadEvents() {
		// An empty key set, meaning no calendars, issues no event loads.
		final Set<String> calIds = calendarColors.keySet();
		if ( calIds.size() > 0 ) {
			final DateTime curMonthStart = date.withDayOfMonth( 1 );
			final DateTime curMonthEnd = curMonthStart.plusMonths( 1 );
			// Requests the day's month and the month before. Each request's last argument stays
			// true until that month's first delivery has set its flag.
			eventsSource.load( calIds, curMonthStart, curMonthEnd, 1, !cachedCurMonthEventsLoaded );
			final DateTime prevMonthEnd = curMonthStart;
			final DateTime prevMonthStart = prevMonthEnd.minusMonths( 1 );
			eventsSource.load( calIds, prevMonthStart, prevMonthEnd, 1, !cachedPrevMonthEventsLoaded );
		}		
	}
	
	private void displayEvents() {
		dayView.clearSchedules();
		// The filter is read fresh from the activity on every redraw, so the current choice always
		// applies.
		final EventFilter filter = filterSupplier.getFilter();
		for ( EventImpl e : events ) {
			if ( !filter.shouldFilter( e ) ) {
				int color = e.getColor();
				// An event color of 0 falls back to its calendar's color; any other value gets
				// full alpha added.
				if ( color == 0 ) {
					color = calendarColors.get( e.getCalendarId() );
				} else {
					color |= 0xff000000;
				}
				dayView.addSchedule( 
						new DateTime( e.getStartTime().getTimeInMillis() ), 
						new DateTime( e.getEndTime().getTimeInMillis() ), 
						e.getSummary(), 
						e.getDescription(), 
						color, 
						e.getId()
				);
			}
		}
		// Lays out the added schedules after all of them are in place.
		dayView.rearrange();
	}

}
