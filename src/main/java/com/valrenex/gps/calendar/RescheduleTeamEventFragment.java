/*
 * Lets the user cancel a loaded calendar event, optionally moving it to new times, and reports
 * back to the hosting activity through OnCompletionListener. The event is loaded through an
 * EventsSource started in onStart. Once it arrives, onEventLoaded fills the reason radio group,
 * the reschedule checkbox and a child ChooseStartEndTimeFragment, and the Done menu item appears.
 * Done either sends one update marking the event cancelled, or first adds a copy at the new times
 * and, when that succeeds, updates the original as cancelled. Request cache keys and the original
 * iCal text are saved with instance state, so onStart can reattach to a running request or read
 * its cached result.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.AddEventRequest;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.calendar.ui.ChooseStartEndTimeFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Calendar;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class RescheduleTeamEventFragment extends Fragment {

	/**
	 * Implemented by the host activity, which onAttach casts to this type; after a successful
	 * update only one of the two methods is called, chosen by promptSendAlert.
	 */
	public static interface OnCompletionListener {
		void onCompletion(RescheduleTeamEventFragment fragment);
		void onSendAlert(RescheduleTeamEventFragment fragment, String eventId);
	}
	
	private static final String STATE_KEY_ADD_REQ_CACHE_KEY = "StateKey.addReqCacheKey";
	private static final String STATE_KEY_UPDATE_REQ_CACHE_KEY = "StateKey.updateReqCacheKey";
	private static final String STATE_KEY_ICAL_MSG_TO_UPDATE = "StateKey.iCalMsgToUpdate";
	private static final String STATE_KEY_PROMPT_SEND_ALERT = "StateKey.promptSendAlert";
	private static final String STATE_KEY_CALENDAR_ID = "StateKey.calendarId";
	private static final String STATE_KEY_CHOSEN_REASON = "RescheduleTeamEventFragmetn.chosenReason";
	private static final String STATE_KEY_RESCHEDULED_CHECKED = "RescheduleTeamEventFragment.rescheduleChecked";
	private static final String STATE_KEY_SEND_ALERT_CHECKED = "RescheduleTeamEventFragment.sendAlertChecked";
	private static final String TAG = "RescheduleEventFrag";
	/**
	 * Read only from the fragment arguments; it is also the ID of the original event that the
	 * follow-up update cancels after a reschedule.
	 */
	private String eventId;
	/**
	 * Null until the events source delivers it; during a reschedule onDone changes it in place
	 * into the new copy, so its times no longer match the original.
	 */
	private EventImpl event;
	/**
	 * Proposed new times, kept in step with the child time picker; they are saved in state only
	 * while the reschedule box is checked.
	 */
	private Calendar rescheduledStartTime;
	private Calendar rescheduledEndTime;
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
	private PendingRequestListener<EventsList> addReqListener;
	private PendingRequestListener<EventImpl> updateReqListener;
	/**
	 * Started in onStart and stopped in onStop, so requests are executed and listened to only
	 * while the fragment is started.
	 */
	private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
	/**
	 * Non-null while the add or update request may still be running or cached; onStart uses these
	 * keys to reattach, and each listener clears its key when it finishes.
	 */
	private String addReqCacheKey;
	private String updateReqCacheKey;
	private OnCompletionListener listener;
	private ViewSwitcher viewSwitcher;
	private RadioGroup reasonChoices;
	private CheckBox rescheduleCheck;
	private CheckBox sendAlertCheck;
	private boolean promptSendAlert;
	/**
	 * iCal text of the original event, carrying its cancellation and rescheduled date, captured
	 * before the event is turned into the copy; it is used by the follow-up update and to undo the
	 * change when the add fails.
	 */
	private String iCalMsgToUpdate;
	/**
	 * Calendar of the original event, kept in state so the follow-up update still has it if the
	 * fragment is recreated between the two requests.
	 */
	private String calendarId;
	
	public static RescheduleTeamEventFragment newInstance(@NonNull String eventId) {
		Bundle args = new Bundle();
		// Same key that onCreate reads back, and that the activity reads from its intent.
		args.putString("FragArgKeys.EventId", eventId);
		
		RescheduleTeamEventFragment frag = new RescheduleTeamEventFragment();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement OnCompletionListener.
		listener = (OnCompletionListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// -1 marks a time that was not saved; onSaveInstanceState writes times only while
		// rescheduling is checked.
		long startTimeMs = -1;
		long endTimeMs = -1;
		if(savedInstanceState!=null) {
			startTimeMs = savedInstanceState.getLong("GpsFragArgKeys.EventStart", -1);
			endTimeMs = savedInstanceState.getLong("GpsFragArgKeys.EventEnd", -1);
			promptSendAlert = savedInstanceState.getBoolean(STATE_KEY_PROMPT_SEND_ALERT);
			iCalMsgToUpdate = savedInstanceState.getString(STATE_KEY_ICAL_MSG_TO_UPDATE);
			addReqCacheKey = savedInstanceState.getString(STATE_KEY_ADD_REQ_CACHE_KEY);
			updateReqCacheKey = savedInstanceState.getString(STATE_KEY_UPDATE_REQ_CACHE_KEY);
			calendarId = savedInstanceState.getString(STATE_KEY_CALENDAR_ID);
		}
		Bundle args = getArguments();
		if(args!=null) {
			eventId = args.getString("FragArgKeys.EventId");
		}
		// Without arguments from newInstance the fragment cannot work, so creation fails at once.
		if(eventId==null) {
			throw new IllegalArgumentException("Must supply the event ID in fragment arguments or saved instance state");
		}
		
		rescheduledStartTime = Calendar.getInstance();
		if(-1!=startTimeMs) {
			rescheduledStartTime.setTimeInMillis(startTimeMs);
		}
		
		rescheduledEndTime = Calendar.getInstance();
		if(-1!=endTimeMs) {
			rescheduledEndTime.setTimeInMillis(endTimeMs);
		} else {
			// 1000*60*60 = 3,600,000 ms, so the default end is one hour after start; for example,
			// start 09:15 gives end 10:15.
			rescheduledEndTime.setTimeInMillis(rescheduledStartTime.getTimeInMillis()+(1000*60*60));
		}

		eventsSource = new SpiceEventsSource();
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {

			@Override
			public void onEventLoaded(EventsSource source, EventImpl result) {

				event = result;
				RescheduleTeamEventFragment.this.onEventLoaded();
			}

			@Override
			public void onEventNotFound(EventsSource source, String id) {
				// Only logged: the view stays on its first child and Done stays hidden.
				TokKnoxLog.e(TAG, "Event with ID %s is not found!", id);
			}
		};
		
		addReqListener = new PendingRequestListener<EventsList>() {
			
			@Override
			public void onRequestSuccess(EventsList result) {

				// A null result is handled the same way as a failed request.
				if(result!=null) {
					
					addReqCacheKey = null;

					// Now make an update request to cancel the original event
					UpdateEventRequest updateReq = new UpdateEventRequest(eventId, calendarId, iCalMsgToUpdate);
					// Second step of a reschedule: marks the original event cancelled using the
					// iCal text captured in onDone. It reuses the update key already set there, so
					// onStart can reattach to this request after a restart.
					spiceMgr.execute(updateReq, updateReqCacheKey, -1L, updateReqListener);
					
				} else {
					onRequestFailure(null);
				}
			}

			@Override
			public void onRequestFailure(SpiceException ex) {
				addReqCacheKey = null;
				ProgressUtils.dismissProgressDialog(RescheduleTeamEventFragment.this);
				if(ex!=null) {
					ex.printStackTrace();
				}
				// After recreation the event is not in memory, so it is reloaded to make Done
				// available again for a retry.
				if(null==event) {
					eventsSource.load(eventId);
				} else {
					// onDone turned the event into the new copy; back to the original, so a retry
					// cancels it at its own times and with its recurrence.
					event.setICalDefinition(iCalMsgToUpdate);
				}
				ProgressUtils.showErrorToast(getActivity(), ex, R.string.error_msg_reschedule_event);
			}

			@Override
			public void onRequestNotFound() {
				
				// Called when the request is no longer pending, for example because it finished
				// while the fragment was stopped, so the result is read from the cache into this
				// same listener.
				spiceMgr.getFromCache(EventsList.class, addReqCacheKey, 0L, this);
			}
		};
		
		updateReqListener = new PendingRequestListener<EventImpl>() {
			
			@Override
			public void onRequestSuccess(EventImpl result) {

				if(result!=null) {

					updateReqCacheKey = null;
					ProgressUtils.dismissProgressDialog(RescheduleTeamEventFragment.this);
					Toast.makeText(getActivity(), R.string.info_msg_update_event, Toast.LENGTH_SHORT).show();

					// promptSendAlert was set in onDone only for team calendar events.
					if(promptSendAlert) {

						listener.onSendAlert(RescheduleTeamEventFragment.this, eventId);

					} else {

						listener.onCompletion(RescheduleTeamEventFragment.this);
					}

				} else {
					onRequestFailure(null);
				}
			}

			@Override
			public void onRequestFailure(SpiceException ex) {
				updateReqCacheKey = null;
				ProgressUtils.dismissProgressDialog(RescheduleTeamEventFragment.this);
				if(ex!=null) {
					ex.printStackTrace();
				}
				// Only the add listener restores the iCal text; here the event already holds what
				// was sent, so a retry resends the same change.
				if(null==event) {
					eventsSource.load(eventId);
				}
				ProgressUtils.showErrorToast(getActivity(), ex, R.string.error_msg_update_failure);
			}

			@Override
			public void onRequestNotFound() {
				
				spiceMgr.getFromCache(EventImpl.class, updateReqCacheKey, 0L, this);
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_reschedule_team_event, container, false);
		
		viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);
		reasonChoices = (RadioGroup) view.findViewById(R.id.reasonChoices);
		rescheduleCheck = (CheckBox) view.findViewById(R.id.rescheduleCheck);
		sendAlertCheck = (CheckBox) view.findViewById(R.id.sendAlertCheck);
		
		if (savedInstanceState!=null) {

			// Falls back to the first reason if nothing was saved.
			reasonChoices.check(savedInstanceState.getInt(STATE_KEY_CHOSEN_REASON, R.id.reason0));
			rescheduleCheck.setChecked(savedInstanceState.getBoolean(STATE_KEY_RESCHEDULED_CHECKED, false));
			sendAlertCheck.setChecked(savedInstanceState.getBoolean(STATE_KEY_SEND_ALERT_CHECKED, false));
		}
		// Ticking the box turns on the time pickers; when it is unticked, onDone keeps the
		// original times.
		rescheduleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				ChooseStartEndTimeFragment startEndFrag = (ChooseStartEndTimeFragment) getChildFragmentManager().findFragmentByTag("StartEndTimeFragment");
				startEndFrag.setSelectionEnabled(isChecked);
			}
		});
		
		// Set up the date selection pickers
		FragmentManager childFragMgr = getChildFragmentManager();
		ChooseStartEndTimeFragment startEndFrag = (ChooseStartEndTimeFragment) childFragMgr.findFragmentByTag("StartEndTimeFragment");
		// The child fragment manager restores the picker after recreation, so it is built only the
		// first time. Its callbacks feed setRescheduledStartDate and setRescheduledEndDate.
		if(startEndFrag==null) {

			FragmentTransaction fragTx = childFragMgr.beginTransaction();
			
			startEndFrag = ChooseStartEndTimeFragment.newInstance(R.layout.fragment_choose_start_end_time, rescheduledStartTime, rescheduledEndTime, false, new ChooseStartEndTimeFragment.OnTimeChangedListener() {
				
				@Override
				public void onStartTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time) {
					
					setRescheduledStartDate(time);
				}
				
				@Override
				public void onEndTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time) {
					setRescheduledEndDate(time);
				}
			});
			
			fragTx.replace(R.id.startEndTimeFragment, startEndFrag, "StartEndTimeFragment");
			
			fragTx.commit();
		}
		
		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// When the view is rebuilt while the event is still in memory, the loading step is skipped
		// and the content child is shown.
		if(event!=null && 0 == viewSwitcher.getDisplayedChild()) {
			
			viewSwitcher.showNext();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// getCheckedRadioButtonId returns -1 when nothing is checked; that value is passed back to
		// check() on restore.
		outState.putInt(STATE_KEY_CHOSEN_REASON, reasonChoices.getCheckedRadioButtonId());
		
		// When the box is unticked, no times are saved, so onCreate falls back to now and one hour
		// later.
		if(rescheduleCheck.isChecked()) {
			outState.putBoolean(STATE_KEY_RESCHEDULED_CHECKED, true);
			if(rescheduledStartTime!=null) {
				outState.putLong("GpsFragArgKeys.EventStart", rescheduledStartTime.getTimeInMillis());	
			}
			if(rescheduledEndTime!=null) {
				outState.putLong("GpsFragArgKeys.EventEnd", rescheduledEndTime.getTimeInMillis());	
			}
		} else {
			outState.putBoolean(STATE_KEY_RESCHEDULED_CHECKED, false);
		}
		outState.putBoolean(STATE_KEY_SEND_ALERT_CHECKED, sendAlertCheck.isChecked());
		outState.putBoolean(STATE_KEY_PROMPT_SEND_ALERT, promptSendAlert);
		outState.putString(STATE_KEY_CALENDAR_ID, calendarId);
		if(addReqCacheKey!=null) {
			outState.putString(STATE_KEY_ADD_REQ_CACHE_KEY, addReqCacheKey);	
		}
		if(updateReqCacheKey!=null) {
			outState.putString(STATE_KEY_UPDATE_REQ_CACHE_KEY, updateReqCacheKey);	
		}
		if(iCalMsgToUpdate!=null) {
			outState.putString(STATE_KEY_ICAL_MSG_TO_UPDATE, iCalMsgToUpdate);	
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.simple_done, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Hide Done menu option until the event is loaded
		menu.findItem(R.id.action_done).setVisible(event!=null); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result;
		
		if(R.id.action_done == item.getItemId()) {

			onDone();
			
			result = true;
			
		} else {
			
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource)eventsSource).start(getActivity());
		spiceMgr.start(getActivity());

		// While the add is outstanding, the update has not started yet, because it runs only from
		// the add's success callback. Checking the add key first therefore attaches to the step
		// actually in flight.
		if(addReqCacheKey!=null) {
			
			spiceMgr.addListenerIfPending(EventsList.class, addReqCacheKey, addReqListener);
			
		} else if(updateReqCacheKey!=null) {
			
			spiceMgr.addListenerIfPending(EventImpl.class, updateReqCacheKey, updateReqListener);
			
		} else {
			
			// With no request outstanding, the event is loaded, or the content is shown if it is
			// already in memory.
			if(null==event) {
				eventsSource.load(eventId);	
			} else {
				if(0 == viewSwitcher.getDisplayedChild()) {
					viewSwitcher.showNext();
				}
			}
		}
	}

	
	@Override
	public void onStop() {
		// Undoes onStart in reverse: requests stop being delivered here until the next onStart
		// reattaches.
		spiceMgr.shouldStop();
		((SpiceEventsSource)eventsSource).stop();
		eventsSource.removeListener(eventsSourceListener);
		super.onStop();
	}
	
	private void setRescheduledStartDate(Calendar date) {
		
		rescheduledStartTime = date;
		
		ChooseStartEndTimeFragment frag = (ChooseStartEndTimeFragment) getChildFragmentManager().findFragmentByTag("StartEndTimeFragment");
		
		// Keeps end after start. For example, an event of 10:00–11:30 with the end at 12:00 and a
		// new start of 13:00 gives an end of 14:30; with no event loaded, the end becomes 14:00.
		if(rescheduledStartTime.after(rescheduledEndTime)) {
			
			if(event!=null) {
				// Reset the end time delta from the start date
				Calendar eventStart = event.getStartTime();
				Calendar eventEnd = event.getEndTime();
				long duration = eventEnd.getTimeInMillis()-eventStart.getTimeInMillis();
				
				rescheduledEndTime = Calendar.getInstance();
				rescheduledEndTime.setTimeInMillis(rescheduledStartTime.getTimeInMillis()+duration);
				
			} else {
				// Set the end time to an hour after rescheduled start time
				rescheduledEndTime = Calendar.getInstance();
				rescheduledEndTime.setTimeInMillis(rescheduledStartTime.getTimeInMillis());
				rescheduledEndTime.add(Calendar.HOUR_OF_DAY, 1);
			}
			
			frag.setEndTime(rescheduledEndTime);
		}
		
		frag.setStartTime(rescheduledStartTime);
	}
	
	private void setRescheduledEndDate(Calendar date) {
		this.rescheduledEndTime = date;
		
		ChooseStartEndTimeFragment frag = (ChooseStartEndTimeFragment) getChildFragmentManager().findFragmentByTag("StartEndTimeFragment");
		// Echoes the value back to the picker, which updates its own display from it.
		frag.setEndTime(rescheduledEndTime);
	}
	
	/**
	 * True when the event is moved to new times, false when it is only cancelled.
	 */
	public boolean isRescheduled() {
		// Reads the checkbox directly, so it needs the view to exist; the activity calls it when
		// the user agrees to send an alert.
		return rescheduleCheck.isChecked();
	}

	private void onDone() {

		// Get the reason
		int checkedId = reasonChoices.getCheckedRadioButtonId();
		// -1 means no radio button is checked; the click is dropped with only a log, and nothing
		// is sent.
		if(-1==checkedId) {
			
			TokKnoxLog.e(TAG, "Cancellation reason is not selected. Ignored done button click.");
			
		} else if(rescheduleCheck.isChecked() && !rescheduledEndTime.after(rescheduledStartTime)) {
			
			TokKnoxLog.e(TAG, "Rescheduled checkbox is checked but rescheduled end time is not after start time. Rejected done button click.");
			
		} else {

			// Prompt to send an alert when the event belongs to the team calendar
			Organization.Data orgData = Session.getCurrent().getOrgData();
			// Done is visible only once the event is loaded, so event is non-null here.
			// StringUtils.equals treats two nulls as equal and one null as unequal.
			if(orgData!=null && StringUtils.equals(event.getCalendarId(), orgData.teamCalendarId)) {

				promptSendAlert = true;
			}

			// Mark the event cancelled
			event.setCancelled(true, ((RadioButton)getView().findViewById(checkedId)).getText().toString());
			
			ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);
			
			// Clean up earlier requests that did not make it to the cache yet
			Future<?> futureUpdate;
			Future<?> futureAdd = null;
			
			// Fixed keys mean a later Done reuses the same cache slots. Old cached results are
			// removed so that onRequestNotFound cannot deliver a previous run's data.
			updateReqCacheKey = "UpdateEvent";
			futureUpdate = spiceMgr.removeDataFromCache(EventImpl.class, updateReqCacheKey);
			if(rescheduleCheck.isChecked()) {

				addReqCacheKey = "AddEvent";
				calendarId = event.getCalendarId();
				futureAdd = spiceMgr.removeDataFromCache(EventsList.class, addReqCacheKey);

				// Set a rescheduled date refer to original start date
				event.setRescheduledDate(rescheduledStartTime);
				
				// Get the ICalMessage to update
				iCalMsgToUpdate = event.getICalDefinition();

				// Create a copy of this event but restart rescheduled dates to be the new start and end date.
				event.setStartTime(rescheduledStartTime);
				event.setEndTime(rescheduledEndTime);
				event.setRescheduledDate(null);
				event.setCancelled(false, null);
				// Cleared so the new copy is a single event at the chosen times, with no
				// cancellation of its own.
				event.setRecurrence(null);
				String iCalMsg = event.getICalDefinition();
				// Only the add is sent now; the update of the original follows from
				// addReqListener.
				spiceMgr.execute(new AddEventRequest(event.getCalendarId(), iCalMsg), addReqCacheKey, -1L, addReqListener);
				
			} else {

				// Retain original event dates.
				event.setRescheduledDate(null);
				String iCalMsg = event.getICalDefinition();
				// Cancelling without rescheduling needs only this single update of the original
				// event.
				spiceMgr.execute(new UpdateEventRequest(event.getId(), event.getCalendarId(), iCalMsg), updateReqCacheKey, -1L, updateReqListener);
			}
			
			// Waits up to one second for each cache removal; any exception, including a timeout,
			// is only printed, and the requests already sent go on.
			try {
				futureUpdate.get(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(futureAdd!=null) {
				try {
					futureAdd.get(1, TimeUnit.SECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void onEventLoaded() {
		
		// There may be a cancellation reason.
		if(event.isCancelled()) {

			String reason = event.getCancellationReason();
			// A stored reason of "Non-weather", ignoring case, selects the second choice; anything
			// else, including null, selects the first.
			if("Non-weather".equalsIgnoreCase(reason)) {

				reasonChoices.check(R.id.reason1);

			} else {

				reasonChoices.check(R.id.reason0);
			}
			
		} else {
			reasonChoices.check(R.id.reason0);
		}
		
		// Set the re-scheduled date, and time deltas.
		Calendar reschDtStart = event.getRescheduledDate();

		// Without a rescheduled date, the proposed start is the same clock time one day later. For
		// example, an event from Tue 18:00 to 20:00 is proposed as Wed 18:00 to 20:00.
		if(null==reschDtStart) {

			rescheduleCheck.setChecked(false);
			rescheduledStartTime.setTimeInMillis(event.getStartTime().getTimeInMillis());
			rescheduledStartTime.add(Calendar.DATE, 1);

		} else {

			rescheduleCheck.setChecked(true);
			rescheduledStartTime.setTimeInMillis(reschDtStart.getTimeInMillis());
		}

		// Reset end time by the event duration delta
		Calendar eventStart = event.getStartTime();
		Calendar eventEnd = event.getEndTime();
		// The original duration is kept, so the proposed end is always the proposed start plus the
		// event's length.
		long duration = eventEnd.getTimeInMillis()-eventStart.getTimeInMillis();
		rescheduledEndTime.setTimeInMillis(rescheduledStartTime.getTimeInMillis()+duration);
		
		ChooseStartEndTimeFragment startEndFrag = (ChooseStartEndTimeFragment) getChildFragmentManager().findFragmentByTag("StartEndTimeFragment");
		startEndFrag.setStartTime(rescheduledStartTime);
		startEndFrag.setEndTime(rescheduledEndTime);

		// Rebuilds the menu so onPrepareOptionsMenu now shows Done.
		getActivity().supportInvalidateOptionsMenu();

		if(0 == viewSwitcher.getDisplayedChild()) {
			viewSwitcher.showNext();
		}
	}
}
