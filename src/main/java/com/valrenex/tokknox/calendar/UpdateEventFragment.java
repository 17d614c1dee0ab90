/*
 * Edits an existing calendar event using the new-event form it inherits. It loads the event by ID
 * through a SpiceEventsSource and copies its fields into the form; on done it writes the form back
 * into the event and sends it as an iCal update through a SpiceManager. The pending update is
 * tracked by a request cache key kept in saved state, so a recreated fragment reattaches to the
 * running request in onStart instead of reloading the event. A successful update reschedules the
 * event's reminder alarms and reports to the host listener either alert text for attendees or
 * plain completion. Both sources are started in onStart and stopped in onStop.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.calendar.ui.ChooseStartEndTimeFragment;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class UpdateEventFragment extends NewEventDetailsFragment  {
	
	// ------------------------------------------------------------------------
	// Public constants
	// ------------------------------------------------------------------------

	public static final int ACTION_SEND_EVENT_UPDATE_ALERT = 30;
	
	// ------------------------------------------------------------------------
	// Constants
	// ------------------------------------------------------------------------
	
	/** Logger tag */
	private static final String TAG = "UpdateEventFrag";
	
	/** State key for the cache key of our spice request */
	private static final String STATE_KEY_REQUEST_CACHE_KEY = "StateKey.spiceReqCacheKey";
	
	/** State key for whether to send updating alert to attendees */
	private static final String STATE_KEY_SEND_ALERT = "StateKey.sendAlert";
	
	/**
	 * Creates a new instance of this fragment
	 * @param eventId  the ID of the event to get details for
	 * @param calColor  the default calendar color if the event has no color
	 * @return  an instance of a new event details fragment for editing an existing event
	 */
	public static UpdateEventFragment newInstance(String eventId, int calColor) {
		if (eventId == null) {
			throw new IllegalArgumentException("Must supply the ID of the event");
		}
		Bundle bundle = new Bundle();
		bundle.putString("FragArgKeys.EventId", eventId);
		bundle.putInt("IntentKey.calendarColor", calColor);
		
		UpdateEventFragment frag = new UpdateEventFragment();
		frag.setArguments(bundle);
		
		return frag;
	}
	
	protected NonEmptyEditText eventTitleText;
	protected String eventId;
	protected EventImpl event;
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
	
	/**
	 * Only onDone sets this to true, and only for team calendar events; nothing here clears it. It
	 * survives recreation through saved state and decides which action the success handler
	 * reports.
	 */
	private boolean sendAlert;
	private ViewSwitcher viewSwitcher;
	
	// spice stuff
	private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
	private PendingRequestListener<EventImpl> spiceReqListener;
	/**
	 * This is non-null only while an update is in flight. onStart uses it to reattach and to skip
	 * loading, and both the failure and non-null success paths clear it.
	 */
	private String reqCacheKey;
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over arguments, so after recreation the arguments are not read again;
		// both store the ID under the same key.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				eventId = args.getString("FragArgKeys.EventId");
			}
		}
		else {
			eventId = savedInstanceState.getString("FragArgKeys.EventId");
			reqCacheKey = savedInstanceState.getString(STATE_KEY_REQUEST_CACHE_KEY);
			sendAlert = savedInstanceState.getBoolean(STATE_KEY_SEND_ALERT);
		}
		if (eventId == null) {
			throw new IllegalArgumentException("Must supply the event ID in fragment arguments or saved instance state");
		}
		
		eventsSource = new SpiceEventsSource();
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
			
			@Override
			public void onEventNotFound(EventsSource eventSource, String eventUid) {
				TokKnoxLog.e(TAG, "Event with ID %s is not found!", eventUid);
			}
			
			@Override
			public void onEventLoaded(EventsSource eventSource, EventImpl eventImpl) {
				// calendarId is the inherited field that the team-calendar check in
				// fillInEventDetails compares, so it must be set before the form is filled.
				event = eventImpl;
				calendarId = event.getCalendarId();
				fillInEventDetails();
			}
		};
		spiceReqListener = new PendingRequestListener<EventImpl>() {
			
			@Override
			public void onRequestFailure(SpiceException spiceException) {
				reqCacheKey = null;
				ProgressUtils.dismissProgressDialog(UpdateEventFragment.this);
				if (spiceException != null) {
					spiceException.printStackTrace();
				}
				// event is null when the fragment was recreated mid-request, because onStart then
				// attaches to the request instead of loading. Reloading here lets the form be
				// shown again.
				if (event == null) {
					eventsSource.load(eventId);
				}
				ProgressUtils.showErrorToast(getActivity(), spiceException, R.string.error_msg_update_failure);
			}
			
			@Override
			public void onRequestSuccess(EventImpl result) {
				// A null result is handed to onRequestFailure, which clears the key, reloads the
				// event if needed and shows the error toast.
				if (result != null) {
					reqCacheKey = null;
					ProgressUtils.dismissProgressDialog(UpdateEventFragment.this);
					
					// reschedule the reminder alarms
					ReminderAlarmScheduler.cancel(getActivity(), Session.getCurrent().getUserId(), result);
					// Alarms are cancelled and then scheduled again for the returned event, both
					// under the current session's user ID.
					ReminderAlarmScheduler.schedule(getActivity(), Session.getCurrent().getUserId(), result);
					
					Toast.makeText(getActivity(), R.string.info_msg_update_event, Toast.LENGTH_SHORT).show();
					if (sendAlert) {
						// The alert text is the title line, when the title is not blank, followed
						// by one formatted date-range line. For example, a title "Standup" gives
						// "Standup\n" and then the range line.
						StringBuilder builder = new StringBuilder();
						String eventTitle = result.getSummary();
						if (StringUtils.isNotBlank(eventTitle)) {
							builder.append(eventTitle).append('\n');
						}
						// The times come from the edited local event when it is held, otherwise from the server result.
						EventImpl timesSource = event != null ? event : result;
						Calendar startTime = timesSource.getStartTime();
						Calendar endTime = timesSource.getEndTime();
						if (startTime != null && endTime != null) {
							// These flags ask for weekday, date and time, all abbreviated, for
							// both ends of the range.
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
							builder.append(DateUtils.formatDateRange(getActivity(), startTime.getTimeInMillis(), endTime.getTimeInMillis(), flags)).append('\n');
						}
						
						listener.onAction(UpdateEventFragment.this, ACTION_SEND_EVENT_UPDATE_ALERT, builder.toString());
					}
					else {
						listener.onAction(UpdateEventFragment.this, ACTION_COMPLETE, null);
					}
				}
				else {
					onRequestFailure(null);
				}
			}
			
			@Override
			public void onRequestNotFound() {
				// addListenerIfPending calls this when no request with the key is pending, for
				// instance if it finished while the fragment was stopped. This same listener then
				// receives whatever the cache holds under that key.
				spiceMgr.getFromCache(EventImpl.class, reqCacheKey, 0L, this);
			}
		};

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_update_event, container, false);
		initUI(layout, savedInstanceState);
		// fillInEventDetails flips this switcher, so it must be looked up before any event is
		// filled in.
		viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// When the event is already held as the view is created, the form is refilled here;
		// otherwise onEventLoaded fills it.
		if (event != null) {
			fillInEventDetails();
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The listener is added before load is called below so a load result is not missed; onStop
		// removes it in the reverse order.
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource) eventsSource).start(getActivity());
		spiceMgr.start(getActivity());
		
		// With a pending key the event is not loaded here; if the request then fails, the failure
		// handler loads it.
		if (reqCacheKey != null) {
			spiceMgr.addListenerIfPending(EventImpl.class, reqCacheKey, spiceReqListener);
		}
		else if (event == null) {
			eventsSource.load(eventId);
		}
	}
	
	@Override
	public void onStop() {
		spiceMgr.shouldStop();
		((SpiceEventsSource) eventsSource).stop();
		eventsSource.removeListener(eventsSourceListener);
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ID is saved under the argument key because onCreate reads it from saved state with
		// that same key.
		outState.putString("FragArgKeys.EventId", eventId);
		outState.putBoolean(STATE_KEY_SEND_ALERT, sendAlert);
		
		if (reqCacheKey != null) {
			outState.putString(STATE_KEY_REQUEST_CACHE_KEY, reqCacheKey);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The location and sub-location chooser results are handled here; other codes go to the
		// parent.
		case REQ_CODE_CHOOSE_LOCATION:
			// result from choosing location
			if (Activity.RESULT_OK == resultCode) {
				// data is treated as non-null whenever the result is RESULT_OK. The chosen string
				// goes into the button text, which onDone later reads back into the event.
				locationBtn.setText(data.getStringExtra("Extras.chosenString"));
			}
			break;
		case REQ_CODE_CHOOSE_SUB_LOCATION:
			// result from choosing sub location
			if (Activity.RESULT_OK == resultCode) {
				
				subLocationBtn.setText(data.getStringExtra("Extras.chosenString"));
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
 	}
	
	@Override
	protected void initUI(View layout, Bundle icicle) {
		super.initUI(layout, icicle);
		eventTitleText = (NonEmptyEditText) layout.findViewById(R.id.eventTitle);
		// Repeat settings are hidden, so the recurrence controls are left out when editing an
		// existing event.
		layout.findViewById(R.id.repeatTimeLabel).setVisibility(View.GONE);
		repeatTimeBtn.setVisibility(View.GONE);
	}

	@Override
	protected void initReminders(Bundle savedInstanceState) {
		// do not input the reminders until after the event is loaded
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Done stays hidden until an event is loaded, because onDone writes into event;
		// fillInEventDetails invalidates the menu so this runs again.
		menu.findItem(R.id.action_done).setVisible(event != null);
	}

	/**
	 * Copies the loaded event into the form. It requires event to be non-null and the view to be
	 * inflated, and it can run from both onEventLoaded and onViewCreated.
	 */
	protected void fillInEventDetails() {
		// event title
		eventTitleText.setText(event.getSummary());
		
		// event location
		if (location != null) {
			// A non-null inherited location or subLocation value takes precedence over what the
			// event stores.
			locationBtn.setText(location);
		}
		else {
			locationBtn.setText(event.getLocation());
		}
		// sub-location
		if (subLocation != null) {
			subLocationBtn.setText(subLocation);
		}
		else {
			subLocationBtn.setText(event.getSubLocation());
		}
		// event start and end times
		setStartTime(event.getStartTime());
		setEndTime(event.getEndTime());
		// The start/end child fragment must already be attached under this tag, since the result
		// is used without a null check.
		ChooseStartEndTimeFragment frag = (ChooseStartEndTimeFragment) getChildFragmentManager().findFragmentByTag("NewEventDetailsFrag.StartEndTimeFrag");
		frag.setStartTime(startTime);
		frag.setEndTime(endTime);
		
		// event notes
		notesText.setText(event.getDescription());

		// reminders
		List<Reminder> reminders = event.getReminders();
		if (reminders != null && reminders.size() > 0) {
			int index = 0;
			for (Reminder r : reminders) {
				// Reminders are appended in list order with indices 0, 1, 2 and so on.
				addReminderEntry(getLayoutInflater(null), r, index++);
			}
		}
		
		Organization.Data org = Session.getCurrent().getOrgData();
		// RSVP options are only shown for the team calendar
		if (StringUtils.equals(calendarId, org != null ? org.teamCalendarId : null)) {
			rsvp.setVisibility(View.VISIBLE);
			// This listener is installed before the setChecked calls below. Checking rsvp
			// therefore shows publishRsvp and unchecks it, and the following setChecked then
			// restores the event's own response-visibility flag.
			rsvp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						publishRsvp.setVisibility(View.VISIBLE);
						publishRsvp.setChecked(false);
					}
					else {
						publishRsvp.setVisibility(View.GONE);
					}
					
				}
			});
		}
		else {
			rsvp.setVisibility(View.GONE);
			publishRsvp.setVisibility(View.GONE);
		}
		// rsvp is checked when the event has any requested RSVP entries.
		rsvp.setChecked(!event.getRsvpRequested().isEmpty() ? true : false);
		publishRsvp.setChecked(event.isRsvpResponseVisible());
		
		// set the event color
		int color = event.getColor();
		// A zero color means the event has none, so the calendar color is used. Otherwise the
		// alpha byte is forced opaque; for example, 0x3366CC becomes 0xFF3366CC.
		if (color == 0) {
			eventColorSample.setBackgroundColor(calendarColor);
		}
		else {
			eventColorSample.setBackgroundColor(0xFF000000 | color);
		}
		// showNext wraps around, so it runs only while the first child shows; a repeated fill
		// keeps the second child displayed.
		if (viewSwitcher.getDisplayedChild() == 0) {
			viewSwitcher.showNext();
		}
		getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onDone() {
		// validate returns null when the title is rejected, and then nothing is changed or sent.
		String eventTitle = eventTitleText.validate();
		if (eventTitle != null) {
			Organization.Data org = Session.getCurrent().getOrgData();
			if (org != null && StringUtils.equals(event.getCalendarId(), org.teamCalendarId)) {
				sendAlert = true;
			}
			// set the summary, location, time and reminders on the event
			event.setSummary(eventTitleText.validate());
			event.setLocation(locationBtn.getText().toString());
			event.setSubLocation(subLocationBtn.getText().toString());
			event.setStartTime(startTime);
			event.setEndTime(endTime);
			event.setDescription(notesText.getText().toString());
			// With no eventColor the event keeps its current color.
			if (eventColor != null) {
				event.setColor(eventColor.intValue());
			}
			event.setReminders(getReminders());
			
			// send the update request for the event
			String iCalMsg = event.getICalDefinition();
			if (iCalMsg != null) {
				ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);
				// The key is the same for every update, so any cached result of an earlier update
				// is removed first, leaving onRequestNotFound nothing stale to read.
				reqCacheKey = "UpdateEvent";
				Future<?> future = spiceMgr.removeDataFromCache(EventImpl.class, reqCacheKey);
				UpdateEventRequest updateReq = new UpdateEventRequest(eventId, event.getCalendarId(), event.getICalDefinition());
				spiceMgr.execute(updateReq, reqCacheKey, -1L, spiceReqListener);
				try {
					// This waits at most one second for the cache removal started before execute.
					// A timeout or error is only printed, and the request still runs.
					future.get(1, TimeUnit.SECONDS);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public String getEventId() {
		return eventId;
	}
}
