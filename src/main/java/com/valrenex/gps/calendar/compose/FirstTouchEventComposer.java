/*
 * Adds new events to an event repository and, on success, schedules reminder alarms for them and
 * reports the outcome on the input form. onInputCompleted validates the form, shows progress and
 * stores the request ID returned by the repository; only one request may be pending at a time. An
 * observer, registered between onStart and onStop, watches the repository's event source for
 * success or failure notices, handles only the one whose request ID matches, then clears the ID.
 * The pending ID is saved in instance state so a re-created composer can still match the result.
 */
package com.valrenex.gps.calendar.compose;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.edit.EventInputForm;
import com.valrenex.firsttouch.calendar.interactor.CalendarsLoader;
import com.valrenex.firsttouch.calendar.interactor.EventRepository;
import com.valrenex.firsttouch.calendar.interactor.EventTitleSource;
import com.valrenex.firsttouch.calendar.interactor.request.AddEventRequestId;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.model.EventFactory;
import com.valrenex.gps.R;
import com.valrenex.gps.calendar.edit.FirstTouchEventEditor;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.calendar.notification.ReminderAlarmScheduler;
import com.valrenex.tokknox.users.model.Session;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class FirstTouchEventComposer extends FirstTouchEventEditor {
    /**
     * Bundle key for the pending add request ID.
     */
    private static final String STATE_KEY_ADD_EVENT_REQUEST_ID = "GreekLifeEventComposer.addEventReqId";

    private final Context context;
    private final EventRepository eventRepository;
    /**
     * One observer instance is kept so the same object added in onStart can be removed in onStop;
     * a fresh anonymous observer would not match.
     */
    private final Observer eventRepositoryObserver;

    private final String progressMessage;
    private final String failureMessage;

    /**
     * Non-null only while an add is pending: set in onInputCompleted or restored in onCreate,
     * cleared when the matching success or failure arrives.
     */
    private AddEventRequestId addEventRequestId;

    @Inject
    public FirstTouchEventComposer(@NonNull CalendarsLoader calendarsLoader,
                                    @NonNull EventTitleSource titleSource,
                                    @NonNull EventFactory eventFactory,
                                    @NonNull EventRepository eventRepository,
                                    @NonNull Context context) {
        super(calendarsLoader, titleSource, context.getResources(), eventFactory);
        this.context = context;

        this.eventRepository = eventRepository;
        eventRepositoryObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (data instanceof SuccessEvent) {
                    SuccessEvent event = (SuccessEvent) data;
                    // Only the notice for this composer's pending add is handled; notices for
                    // other requests pass through untouched.
                    if (event.getRequestId().equals(addEventRequestId)) {
                        // The result is a list of strings, each later parsed by the event factory
                        // into one added event.
                        onEventAdded((List<String>) event.getResult());
                        // Clearing the ID lets the next input be submitted without tripping the
                        // check in onInputCompleted.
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

        // Both messages are resolved once here and reused for every request.
        progressMessage = context.getString(R.string.progress_msg_compose_event);
        failureMessage = context.getString(R.string.error_msg_compose_event);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the ID lets a result that arrives after re-creation still be matched.
            addEventRequestId = savedInstanceState.getParcelable(STATE_KEY_ADD_EVENT_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (addEventRequestId != null) {
            outState.putParcelable(STATE_KEY_ADD_EVENT_REQUEST_ID, addEventRequestId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notices are received only while started.
        eventRepository.getEventSource().addObserver(eventRepositoryObserver);
    }

    @Override
    public void onStop() {
        eventRepository.getEventSource().deleteObserver(eventRepositoryObserver);
        super.onStop();
    }

    @Override
    public void onInputCompleted(@NonNull EventInputForm form) {
        // A second submission while an add is pending throws instead of being queued.
        if (addEventRequestId != null) {
            throw new UnsupportedOperationException("Another event is being added to the event repository");
        }

        // Any earlier progress is cleared first; when validate returns null, no progress is shown
        // and no request is sent.
        form.dismissActionProgress();
        Event event = validate(form);
        if (event != null) {
            form.showActionProgress(progressMessage);
            // The repository returns an ID at once, and the outcome arrives later through the
            // observer.
            addEventRequestId = eventRepository.add(Session.getCurrent(), event);
        }
    }

    private void onEventAdded(@NonNull List<String> result) {
        // Schedule reminder alarms for every added event that has a calendar ID, an event ID and a start time
        EventFactory factory = getEventFactory();
        String userId = Session.getCurrent().getUserId();

        for(String iCal : result) {
            // Each entry is handled on its own; an exception from parsing or scheduling one is
            // printed and the loop goes on to the next.
            try {
                Event event = factory.create(iCal);
                String calendarId = event.getCalendarId();
                // Events lacking a calendar ID, an event ID or a start time get no alarm, yet
                // still count in the success message.
                if(!StringUtils.isBlank(calendarId)) {
                    String eventId = event.getId();
                    if(!StringUtils.isBlank(eventId)) {
                        DateTime eventStart = event.getStart();
                        if(eventStart != null) {
                            // The start time is passed as epoch milliseconds along with the
                            // event's reminders.
                            ReminderAlarmScheduler.schedule(context,
                                    userId,
                                    calendarId,
                                    eventId,
                                    iCal,
                                    eventStart.getMillis(),
                                    event.getReminders());
                        }
                    }
                }
            } catch (Exception e) {
                // Skip this event and continue with the rest.
                e.printStackTrace();
            }
        }

        // Update the input form, if there is one.
        com.valrenex.firsttouch.calendar.edit.EventInputForm form = getInputForm();
        if (form != null) {
            form.dismissActionProgress();
            // The count is result.size(), not the number scheduled; with 3 entries, the plural
            // form for 3 is chosen and inserted into the format string.
            form.showActionSuccess(result, String.format(context.getString(R.string.info_msg_compose_event_format), context.getResources().getQuantityString(R.plurals.number_of_events, result.size(), result.size())));
            // The form is closed once success has been shown.
            form.dismiss();
        }
    }

    private void onAddEventError(@Nullable Throwable error) {
        // Show the error on the input form, if there is one.
        EventInputForm form = getInputForm();
        if (form != null) {
            form.dismissActionProgress();
            // The error may be null; the fixed failure message is shown either way.
            form.showActionError(error, failureMessage);
        }
    }
}
