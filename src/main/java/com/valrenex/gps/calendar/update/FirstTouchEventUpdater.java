/*
 * Loads one existing event by ID, fills the edit form from it, writes the user's changes back onto
 * that event and sends it to the repository as an update. onStart needs an event ID, registers
 * this class as loader listener and repository observer, and starts a load if no event is held
 * yet. onEventLoaded keeps only a non-cached result and fills the form. onInputCompleted validates
 * the form, copies its values onto the loaded event and keeps the request ID returned by the
 * update. The observer matches results by that ID, reschedules reminder alarms, and shows success
 * (optionally opening an alert composer) or the error.
 */
package com.valrenex.gps.calendar.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.edit.EventInputForm;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventLoader;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.interactor.request.UpdateEventRequestId;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.gps.R;
import com.valrenex.gps.calendar.edit.FirstTouchEventEditor;
import com.valrenex.gps.calendar.edit.FirstTouchEventInputForm;
import com.valrenex.gps.calendar.model.FirstTouchEvent;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.calendar.model.Calendar;
import com.valrenex.tokknox.calendar.model.Reminder;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class FirstTouchEventUpdater extends FirstTouchEventEditor implements EventLoader.Listener {
	/**
	 * Bundle key under which a pending update's request ID survives activity recreation.
	 */
	private static final String STATE_KEY_UPDATE_EVENT_REQUEST_ID = "FirstTouchEventUpdater.updateEventReqId";

	@NonNull
	private final Context context;
	@NonNull
	private final EventRepository eventRepository;
	@NonNull
	private final EventLoader eventLoader;
	@NonNull
	private final Observer eventRepositoryObserver;
	@NonNull
	private final String loadEventErrorMessage;
	@NonNull
	private final String updateProgressMessage;
	@NonNull
	private final String updateSuccessMessage;
	@NonNull
	private final String updateFailureMessage;
	@NonNull
	private final String alertSubject;
	/**
	 * Must be set through setEventId before onStart, which throws otherwise.
	 */
	@Nullable
	private String eventId;
	/**
	 * Null until a non-cached load arrives; isAllDataReady and fillInEvent depend on it.
	 */
	@Nullable
	private Event event;
	/**
	 * Non-null while an update is pending; onInputCompleted throws if it is set.
	 */
	@Nullable
	private UpdateEventRequestId updateEventRequestId;
	/**
	 * The form whose reminders were already added from the event, compared by identity so
	 * reminders are not added twice to the same form.
	 */
	@Nullable
	private EventInputForm remindersFilledForm;

	@Inject
	public FirstTouchEventUpdater(@NonNull final CalendarsLoader calendarsLoader,
								  @NonNull final EventTitleSource titleSource,
								  @NonNull final EventFactory eventFactory,
								  @NonNull final EventRepository eventRepository,
								  @NonNull final Context context) {
		super(calendarsLoader, titleSource, context.getResources(), eventFactory);

		this.context = context;
		this.eventRepository = eventRepository;
		eventLoader = new EventLoader(eventRepository, eventFactory);
		eventRepositoryObserver = new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (data instanceof SuccessEvent) {
					final SuccessEvent event = (SuccessEvent) data;
					// When no update is pending the ID is null, so equals is false and results of
					// other requests are ignored.
					if (event.getRequestId().equals(updateEventRequestId)) {
						onEventUpdated((String) event.getResult());
						// Cleared after handling so that a new update can be started.
						updateEventRequestId = null;
					}
				} else if (data instanceof FailureEvent) {
					final FailureEvent event = (FailureEvent) data;
					if (event.getRequestId().equals(updateEventRequestId)) {
						onUpdateEventError(event.getError());
						updateEventRequestId = null;
					}
				}
			}
		};

		final Resources rsrc = context.getResources();
		loadEventErrorMessage = rsrc.getString(R.string.error_msg_load_event);
		updateProgressMessage = rsrc.getString(R.string.progress_msg_update_event);
		updateSuccessMessage = rsrc.getString(R.string.info_msg_update_event);
		updateFailureMessage = rsrc.getString(R.string.error_msg_update_failure);
		alertSubject = rsrc.getString(R.string.preset_alert_subject_change_notice);
	}

	public void setEventId(@NonNull final String eventId) {
		this.eventId = eventId;
	}

	@Override
	public void onCreate(@Nullable final Bundle bundle) {
		super.onCreate(bundle);
		// The loader saves and restores its own state alongside this class's state.
		eventLoader.onCreate(bundle);
		if (bundle != null) {
			// Restores a pending update, so its result still ends the progress after recreation.
			updateEventRequestId = bundle.getParcelable(STATE_KEY_UPDATE_EVENT_REQUEST_ID);
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {
		super.onSaveInstanceState(outState);
		eventLoader.onSaveInstanceState(outState);
		if (updateEventRequestId != null) {
			outState.putParcelable(STATE_KEY_UPDATE_EVENT_REQUEST_ID, updateEventRequestId);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		eventLoader.setListener(this);
		eventLoader.onStart();

		// Removed again in onStop, so update results are handled only while started.
		eventRepository.getEventSource().addObserver(eventRepositoryObserver);

		if (eventId == null) {
			throw new UnsupportedOperationException("Please supply event ID through setEventId()");
		}

		// Loads only when no event is held and no load is running, so a restart after loading does
		// not reload and overwrite the form.
		if (event == null && !eventLoader.isLoading()) {
			eventLoader.load(eventId);
		}
	}

	@Override
	public void onStop() {
		eventRepository.getEventSource().deleteObserver(eventRepositoryObserver);
		eventLoader.onStop();
		eventLoader.setListener(null);
		super.onStop();
	}

	@Override
	public void onCalendarsLoaded(@NonNull List<Calendar> calendars, boolean fromCache) {
		super.onCalendarsLoaded(calendars, fromCache);
		// Fills a form that the event has not filled yet; the reload on a restart keeps the
		// user's edits.
		if (event != null && remindersFilledForm != getInputForm()) {
			// Refresh views
			fillInEvent();
		}
	}

	@Override
	public void onEventLoaded(@NonNull final Event event, final boolean fromCache) {
		// Cached results are ignored; only a fresh result is stored and filled in.
		if (!fromCache) {
			this.event = event;

			final int calendarIndex = getCalendarIndex(event.getCalendarId());
			// If the event's calendar is not among the loaded calendars yet, filling waits;
			// onCalendarsLoaded fills the form once calendars arrive, because event is then
			// non-null.
			if (-1 != calendarIndex) {
				fillInEvent();
			}

			onDataArrived();
		}
	}

	/**
	 * Does nothing unless both the form and the event are the FirstTouch types. A non-blank
	 * calendar owner ID turns alert sending off and makes it unavailable; otherwise it is
	 * available and checked.
	 */
	private void fillInEvent() {
		final EventInputForm form = getInputForm();

		if (form instanceof FirstTouchEventInputForm && event instanceof FirstTouchEvent) {
			final FirstTouchEvent ftEvent = (FirstTouchEvent) event;
			final FirstTouchEventInputForm ftForm = (FirstTouchEventInputForm) form;
			final int calendarIndex = getCalendarIndex(event.getCalendarId());
			if (-1 != calendarIndex) {
				final Calendar calendar = getCalendar(calendarIndex);

				if (calendar != null) {
					if (StringUtils.isNotBlank(calendar.getOwnerId())) {
						ftForm.setSendAlertAvailable(false);
						ftForm.setSendAlert(false);
					} else {
						ftForm.setSendAlertAvailable(true);
						ftForm.setSendAlert(true);
					}
				}

				ftForm.setSelectedCalendarIndex(calendarIndex);
				onCalendarSelected(ftForm, calendarIndex);
			}
			ftForm.setEventTitle(ftEvent.getTitle());
			ftForm.setSelectedEventCategoryIndex(getDisplayedEventCategory(ftEvent.getCategory()));
			ftForm.setLocation(ftEvent.getLocation());
			ftForm.setSubLocation(ftEvent.getSubLocation());
			final DateTime start = ftEvent.getStart();
			if (start != null) {
				ftForm.setStart(start);
			}
			final DateTime end = ftEvent.getEnd();
			if (end != null) {
				ftForm.setEnd(end);
			}
			onRecurrenceRuleChanged(ftForm, ftEvent.getRecurrenceRule());

			final Set<String> rsvpRoles = ftEvent.getRsvpRoles();
			// RSVP counts as required exactly when the event has any RSVP role, and is public only
			// if it is required and the event's flag is set.
			if (rsvpRoles.isEmpty()) {
				ftForm.setRsvpRequired(false);
				onRsvpRequiredChanged(ftForm, false);
			} else {
				ftForm.setRsvpRequired(true);
				onRsvpRequiredChanged(ftForm, true);
			}
			ftForm.setRsvpPublic(!rsvpRoles.isEmpty() && ftEvent.isRsvpPublic());

			// Reminders are added to whatever the form already holds, so they are added only once
			// per form.
			if (remindersFilledForm != form) {
				for (final Reminder reminder : ftEvent.getReminders()) {
					ftForm.addReminder(reminder);
				}
				remindersFilledForm = form;
			}
			onColorSelected(ftForm, ftEvent.getColor());
			ftForm.setNotes(ftEvent.getNotes());

			ftForm.setOpponent(ftEvent.getOpponent());
			ftForm.setUniform(ftEvent.getUniform());
		}
	}

	@Override
	public void onLoadEventError(@NonNull final String eventId, @Nullable final Throwable error) {
		final EventInputForm form = getInputForm();
		if (form != null) {
			form.showLoadEventError(error, loadEventErrorMessage);
		}
	}

	@Override
	protected boolean isAllDataReady() {
		// Data is ready only once the event is loaded, in addition to the superclass's conditions.
		return event != null && super.isAllDataReady();
	}

	@Override
	public void onInputCompleted(@NonNull final EventInputForm form) {
		if (updateEventRequestId != null) {
			throw new UnsupportedOperationException("Another event update is in progress");
		}

		form.dismissActionProgress();
		// validate returns null for invalid input, in which case no progress is shown and nothing
		// is sent.
		final Event info = validate(form);
		if (info != null) {
			form.showActionProgress(updateProgressMessage);

			// Validated values are copied onto the loaded event, so fields not set here, such as
			// ID, calendar and recurrence rule, keep their loaded values; notes come straight from
			// the form.
			event.setTitle(info.getTitle());
			event.setCategory(info.getCategory());
			event.setLocation(info.getLocation());
			event.setSubLocation(info.getSubLocation());
			event.setStart(info.getStart());
			event.setEnd(info.getEnd());
			event.setReminders(info.getReminders());
			event.setColor(info.getColor());
			event.setNotes(form.getNotes());

			// A required RSVP is stored as the single role "player"; otherwise roles are empty and
			// the event is not public.
			if (form.isRsvpRequired()) {
				final StringSet rsvpRoles = new StringSet();
				rsvpRoles.add("player");
				event.setRsvpRoles(rsvpRoles);
				event.setRsvpPublic(form.isRsvpPublic());
			} else {
				event.setRsvpRoles(Collections.<String>emptySet());
				event.setRsvpPublic(false);
			}

			if (form instanceof FirstTouchEventInputForm && event instanceof FirstTouchEvent) {
				final FirstTouchEventInputForm ftForm = (FirstTouchEventInputForm) form;
				final FirstTouchEvent ftEvent = (FirstTouchEvent) event;
				ftEvent.setOpponent(ftForm.getOpponent());
				ftEvent.setUniform(ftForm.getUniform());
			}

			// The returned ID is kept so the observer can recognise this update's result.
			updateEventRequestId = eventRepository.update(Session.getCurrent(), event);
		}
	}

	/**
	 * Parses the returned iCalendar text; when calendar ID, event ID and start are all present,
	 * the current user's reminder alarms for the event are cancelled and scheduled again. Any
	 * exception in parsing or scheduling is printed and swallowed, and the form still shows
	 * success.
	 */
	private void onEventUpdated(@NonNull String iCalMessage) {
		Event event = null;
		String eventId = null;
		DateTime eventStart = null;
		try {
			event = getEventFactory().create(iCalMessage);

			eventId = event.getId();
			eventStart = event.getStart();
			final String calendarId = event.getCalendarId();

			if (StringUtils.isNotBlank(calendarId) && StringUtils.isNotBlank(eventId) && eventStart != null) {
				final String ownerId = Session.getCurrent().getUserId();
				ReminderAlarmScheduler.cancel(context, ownerId, calendarId, eventId);
				ReminderAlarmScheduler.schedule(
					context, ownerId, calendarId, eventId, iCalMessage, eventStart.getMillis(), event.getReminders());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		final EventInputForm form = getInputForm();
		if (form != null) {
			final ArrayList<String> ical = new ArrayList<>(1);
			ical.add(iCalMessage);

			form.dismissActionProgress();
			form.showActionSuccess(ical, updateSuccessMessage);

			// The composer opens only if the user asked for an alert and parsing succeeded;
			// otherwise the form is dismissed. The message is the title line, if not blank, then
			// one abbreviated line with weekday, date and time range.
			if (form.isSendAlert() && event != null && eventId != null) {
				final StringBuilder alertMessage = new StringBuilder();
				final String title = event.getTitle();
				if (StringUtils.isNotBlank(title)) {
					alertMessage.append(title).append('\n');
				}
				final DateTime eventEnd = event.getEnd();
				if (eventStart != null && eventEnd != null) {
					final int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY |
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					alertMessage
						.append(
							DateUtils.formatDateRange(context, eventStart.getMillis(), eventEnd.getMillis(), flags))
						.append('\n');
				}
				form.showAlertComposer(eventId, alertSubject, alertMessage.toString());
			} else {
				form.dismiss();
			}
		}
	}

	/**
	 * Ends the progress shown by onInputCompleted and reports the failure with the preset message.
	 */
	private void onUpdateEventError(@Nullable Throwable error) {
		final EventInputForm form = getInputForm();
		if (form != null) {
			form.dismissActionProgress();
			form.showActionError(error, updateFailureMessage);
		}
	}
}
