/*
 * Turns a completed event form into a repository add request and handles the outcome.
 * onInputCompleted validates through the base editor and records the request id the repository
 * returns. An observer, registered between onStart and onStop, waits for a success or failure
 * event carrying that same id. On success each returned iCalendar string is parsed so reminder
 * alarms can be scheduled, then the form shows a count message and closes; on failure the form
 * shows an error. The pending id is kept in the saved state so it survives activity recreation,
 * and a second add cannot start while one is pending.
 */
package com.valrenex.firsttouch.calendar.compose;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.edit.EventEditor;
import com.valrenex.firsttouch.calendar.edit.EventInputForm;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.interactor.request.AddEventRequestId;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class EventComposer
		extends EventEditor {
	/**
	 * Bundle key for the pending request id; it is only written while a request is pending.
	 */
	private static final String STATE_KEY_ADD_EVENT_REQUEST_ID = "BaseEventComposer.addEventReqId";

	private final Context context;
	private final Resources resources;
	private final EventRepository eventRepository;

	/**
	 * Set by onInputCompleted and cleared by the observer once the matching result arrives.
	 */
	private AddEventRequestId addEventRequestId;
	private final Observer eventRepositoryObserver;

	@Inject
	public EventComposer(@NonNull final CalendarsLoader calendarsLoader,
	                     @NonNull final EventTitleSource titleSource,
	                     @NonNull final Resources resources,
	                     @NonNull final EventFactory eventFactory,
	                     @NonNull final EventRepository eventRepository,
	                     @NonNull final Context context) {
		super(calendarsLoader, titleSource, resources, eventFactory);
		this.eventRepository = eventRepository;
		this.resources = resources;
		this.context = context.getApplicationContext();
		this.eventRepositoryObserver = new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (data instanceof SuccessEvent) {
					SuccessEvent event = (SuccessEvent) data;
					// Events from other requests on the shared source are ignored; clearing the id
					// afterwards lets a new compose start.
					if (event.getRequestId().equals(addEventRequestId)) {
						onEventAdded((List<String>) event.getResult());
						addEventRequestId = null;
					}
				} else if (data instanceof FailureEvent) {
					FailureEvent event = (FailureEvent) data;
					if (event.getRequestId().equals(addEventRequestId)) {
						onAddEventError(event.getError());
						addEventRequestId = null;
					}
				}
			}
		};
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (null != savedInstanceState) {
			// Restore the pending add request, if any.
			addEventRequestId = savedInstanceState.getParcelable(STATE_KEY_ADD_EVENT_REQUEST_ID);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != addEventRequestId) {
			outState.putParcelable(STATE_KEY_ADD_EVENT_REQUEST_ID, addEventRequestId);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		eventRepository.getEventSource().addObserver(eventRepositoryObserver);
	}

	@Override
	public void onStop() {
		// Unregistered before the base stop, so repository results are not observed while the
		// activity is stopped.
		eventRepository.getEventSource().deleteObserver(eventRepositoryObserver);
		super.onStop();
	}

	@Override
	public void onInputCompleted(@NonNull final EventInputForm form) {
		if (null != addEventRequestId) {
			// Rejects a second tap on done while the first add is still pending.
			throw new UnsupportedOperationException("Another compose() is in progress");
		}

		form.dismissActionProgress();
		final Event newEvent = validate(form);
		if (null != newEvent) {
			form.showActionProgress(resources.getString(R.string.progress_msg_compose_event));
			// Progress is shown only when validation produced an event; a null event leaves on
			// screen the field errors set by validate.
			addEventRequestId = eventRepository.add(Session.getCurrent(), newEvent);
		}
	}

	private void onEventAdded(@NonNull List<String> result) {
		// Parse results, set reminders
		EventFactory factory = getEventFactory();
		String loggedInUserId = Session.getCurrent().getUserId();
		// Each string is parsed on its own; an exception from one entry is printed and the loop
		// moves on, so one bad entry does not block reminders for the rest.
		for (String iCal : result) {
			try {
				Event ev = factory.create(iCal);
				String calendarId = ev.getCalendarId();
				// Reminders need a calendar id, an event id and a start time; entries missing any
				// of these are skipped without notice.
				if (!StringUtils.isBlank(calendarId)) {
					String eventId = ev.getId();
					if (!StringUtils.isBlank(eventId)) {
						DateTime start = ev.getStart();
						if (null != start) {
							// Schedule reminder alarms
							ReminderAlarmScheduler.schedule(context, loggedInUserId,
									calendarId, eventId, iCal, start.getMillis(), ev.getReminders());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Acknowledge the result
		final EventInputForm form = getInputForm();
		if (null != form) {
			form.dismissActionProgress();
			// The plural string is chosen by the event count: with 3 added events it picks the
			// plural form formatted with 3, which then fills the compose format string.
			String successMsg = String.format(resources.getString(R.string.info_msg_compose_event_format),
					resources.getQuantityString(R.plurals.number_of_events, result.size(), result.size()));
			form.showActionSuccess(result, successMsg);
			form.dismiss();
		}
	}

	private void onAddEventError(@Nullable final Throwable error) {
		final EventInputForm form = getInputForm();
		if (null != form) {
			form.dismissActionProgress();
			form.showActionError(error, resources.getString(R.string.error_msg_compose_event));
		}
	}
}
