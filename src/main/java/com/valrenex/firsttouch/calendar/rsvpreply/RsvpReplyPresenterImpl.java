/*
 * Drives an RSVP reply form: it loads an event through the EventLoader, prefills the form with the
 * current user's existing reply when the session role may reply, and sends the new reply through
 * the RsvpReplySender. Lifecycle calls are forwarded to the loader. onStart also subscribes an
 * observer to the sender's event source and starts the load, and onStop unsubscribes it. The id of
 * the request in flight is kept in sendReplyReqId and saved in the instance state, and only
 * success or failure events carrying an equal id reach the form. setEventId must be called before
 * onStart, and setForm before the event arrives or input completes.
 */
package com.valrenex.firsttouch.calendar.rsvpreply;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.interactor.EventLoader;
import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.rsvpreply.request.SendRsvpReplyRequestId;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.event.FailureEvent;
import com.valrenex.tokknox.app.event.SuccessEvent;
import com.valrenex.tokknox.users.model.Session;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RsvpReplyPresenterImpl implements RsvpReplyPresenter, ActivityLifeCycleListener, EventLoader.Listener {
    /**
     * Bundle key under which a pending send request id survives activity recreation.
     */
    private static final String STATE_KEY_SEND_REPLY_REQUEST_ID = "StateKey.requestId";

    private final RsvpReplySender replySender;
    /**
     * Position in this list is the excuse index used by excuseToIndex and indexToExcuse, so the
     * resource array has to be ordered AWAY, SICK, OTHERS.
     */
    private final List<String> displayExcuses;
    @NonNull
    private final EventLoader eventLoader;

    private final String updateEventProgressMessage;
    private final String updateEventSuccessMessage;
    private final String updateEventErrorMessage;
    private final String loadEventErrorMessage;

    private RsvpReplyForm form;
    private String eventId;
    /**
     * Null whenever no reply send is pending.
     */
    private SendRsvpReplyRequestId sendReplyReqId;
    /**
     * Set only by a non-cached load, and used by onStart to decide whether a load is still needed.
     */
    private Event event;

    /**
     * The sender's Observable may publish results of other requests, so each event is matched
     * against the pending id. Clearing the id afterwards means a second notification for the same
     * request is ignored.
     */
    private Observer replySenderObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof SuccessEvent) {
                SuccessEvent successEvent = (SuccessEvent) arg;
                if (successEvent.getRequestId().equals(sendReplyReqId)) {
                    // The success result is cast to String and handed on as the updated event's
                    // iCalendar text.
                    onEventUpdated((String) successEvent.getResult());
                    sendReplyReqId = null;
                }
            } else if (arg instanceof FailureEvent) {
                FailureEvent failureEvent = (FailureEvent) arg;
                if (failureEvent.getRequestId().equals(sendReplyReqId)) {
                    onUpdateEventFailed(failureEvent.getError());
                    sendReplyReqId = null;
                }
            }
        }
    };

    /**
     * The presenter registers itself as the loader's listener as soon as it is constructed, and
     * all user-facing messages are read from resources once, here.
     */
    @Inject
    public RsvpReplyPresenterImpl(@NonNull EventLoader eventLoader, @NonNull RsvpReplySender replySender, @NonNull Resources resources) {
        this.replySender = replySender;

        this.displayExcuses = Arrays.asList(resources.getStringArray(R.array.absent_excuse_for_display));

        this.eventLoader = eventLoader;
        this.eventLoader.setListener(this);

        this.updateEventProgressMessage = resources.getString(R.string.progress_msg_update_event);
        this.updateEventSuccessMessage = resources.getString(R.string.info_msg_update_event);
        this.updateEventErrorMessage = resources.getString(R.string.error_msg_update_failure);
        this.loadEventErrorMessage = resources.getString(R.string.error_msg_load_event);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.eventLoader.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restoring the id lets the observer still match a result that arrives after the
            // activity was recreated mid-send.
            this.sendReplyReqId = savedInstanceState.getParcelable(STATE_KEY_SEND_REPLY_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        this.eventLoader.onSaveInstanceState(outState);

        // Nothing is written once a result has cleared the id.
        if (this.sendReplyReqId != null) {
            outState.putParcelable(STATE_KEY_SEND_REPLY_REQUEST_ID, this.sendReplyReqId);
        }
    }

    @Override
    public void onStart() {
        this.eventLoader.onStart();

        // Subscribed here and removed in onStop, so the form is only updated by send results
        // between onStart and onStop.
        this.replySender.getEventSource().addObserver(this.replySenderObserver);

        // A load starts only when no fresh event has been stored and none is running, so
        // restarting after a load does not reload. A missing event id is only an error at that
        // point.
        if (this.event == null && !this.eventLoader.isLoading()) {
            if (this.eventId == null) {
                throw new UnsupportedOperationException("Event ID has not been set");
            } else {
                this.eventLoader.load(this.eventId);
            }
        }
    }

    @Override
    public void onStop() {
        this.replySender.getEventSource().deleteObserver(this.replySenderObserver);

        this.eventLoader.onStop();
    }

    @Override
    public void setEventId(@NonNull String eventId) {
        this.eventId = eventId;
    }

    @Override
    public void setForm(@NonNull RsvpReplyForm form) {
        this.form = form;
        // The excuse choices reach the form as soon as it is attached.
        this.form.setAvailableExcuse(this.displayExcuses);
    }

    /**
     * Any attendance change resets the excuse to index 0 and locks it. Choosing not attending
     * unlocks the excuse and the notes but keeps the typed notes, while attending clears the
     * notes.
     */
    @Override
    public void onAttendanceChanged(@NonNull RsvpReplyForm form, boolean isAttending) {
        //reset excuse
        form.setSelectedExcuseIndex(0);
        form.setExcuseInputAllowed(false);

        //reset excuse notes
        if (isAttending) {
            form.setExcuseNotes(null);
            form.setExcuseNotesInputAllowed(false);
        } else {
            form.setExcuseInputAllowed(true);
            form.setExcuseNotesInputAllowed(true);
        }
    }

    @Override
    public void onEventLoaded(@NonNull Event event, boolean wasCached) {
        // A cached delivery is ignored entirely; only a fresh one is stored and shown.
        if (!wasCached) {
            this.event = event;

            Set<String> availableRoles = event.getRsvpRoles();
            // The form is prefilled only when the session role is one of the event's RSVP roles.
            // Otherwise it keeps its current state and just shows its fields.
            if (availableRoles.contains(Session.getCurrent().getRole())) {
                String currentUserId = Session.getCurrent().getUserId();
                Attendee attendee = null;

                for (Attendee loopAttendee : event.getAttendees()) {
                    // StringUtils.equals tolerates null ids, and the first matching attendee wins.
                    if (StringUtils.equals(loopAttendee.getUserId(), currentUserId)) {
                        attendee = loopAttendee;
                        break;
                    }
                }

                // UNKNOWN covers a user missing from the attendee list, which leads to the default
                // branch clearing the form.
                Attendee.Attendance attendance = Attendee.Attendance.UNKNOWN;

                if (attendee != null) {
                    attendance = attendee.getAttendance();
                }

                switch (attendance) {
                    case ATTENDING:
                        this.form.setAttending(true);

                        //reset excuse
                        this.form.setSelectedExcuseIndex(0);
                        this.form.setExcuseInputAllowed(false);

                        //reset excuse notes
                        this.form.setExcuseNotes(null);
                        this.form.setExcuseNotesInputAllowed(false);

                        break;
                    case NOT_ATTENDING:
                        this.form.setAttending(false);

                        //load excuse
                        this.form.setSelectedExcuseIndex(excuseToIndex(attendee.getExcuse()));
                        this.form.setExcuseInputAllowed(true);

                        //load excuse notes
                        this.form.setExcuseNotes(attendee.getNotes());
                        this.form.setExcuseNotesInputAllowed(true);

                        break;
                    default:
                        //clear attendance flag
                        this.form.clearAttendanceChosen();

                        //clear excuse
                        this.form.setSelectedExcuseIndex(0);
                        this.form.setExcuseInputAllowed(false);

                        //clear excuse notes
                        this.form.setExcuseNotes(null);
                        this.form.setExcuseNotesInputAllowed(false);

                        break;
                }
            }

            // Runs for every fresh load, whether or not prefill was allowed.
            this.form.showInputFields();
        }
    }

    @Override
    public void onLoadEventError(@NonNull String eventId, @Nullable Throwable error) {
        this.form.showErrorMessage(error, this.loadEventErrorMessage);
    }

    /**
     * Maps AWAY to 0, SICK to 1, and OTHERS or any other value to 2, the inverse of indexToExcuse
     * for these three.
     */
    private int excuseToIndex(Attendee.AbsenceExcuse excuse) {
        int index;

        switch (excuse) {
            case AWAY:
                index = 0;
                break;
            case SICK:
                index = 1;
                break;
            case OTHERS:
            default:
                index = 2;
                break;
        }

        return index;
    }

    /**
     * Index 0 gives AWAY and 1 gives SICK. Any other index, including out-of-range values such as
     * -1 or 5, falls back to OTHERS.
     */
    private Attendee.AbsenceExcuse indexToExcuse(int selectedIndex) {
        Attendee.AbsenceExcuse excuse;

        switch (selectedIndex) {
            case 0:
                excuse = Attendee.AbsenceExcuse.AWAY;
                break;
            case 1:
                excuse = Attendee.AbsenceExcuse.SICK;
                break;
            case 2:
            default:
                excuse = Attendee.AbsenceExcuse.OTHERS;
                break;
        }

        return excuse;
    }

    @Override
    public void onInputCompleted(@NonNull RsvpReplyForm form) {
        // With no attendance chosen, nothing is sent and the form simply closes.
        if (form.isAttendanceChosen()) {
            form.showProgress(this.updateEventProgressMessage);

            Session session = Session.getCurrent();
            String attendeeId = session.getUserId();

            Attendee reply;
            if (form.isAttending()) {
                // An attending reply always carries OTHERS and no notes, whatever the excuse
                // fields still hold.
                reply = new Attendee(
                        attendeeId,
                        Attendee.Attendance.ATTENDING,
                        Attendee.AbsenceExcuse.OTHERS,
                        null
                );
            } else {
                reply = new Attendee(
                        attendeeId,
                        Attendee.Attendance.NOT_ATTENDING,
                        indexToExcuse(form.getSelectedExcuseIndex()),
                        form.getExcuseNotes()
                );
            }

            // Storing the returned id is what lets the observer recognise the result. A newer send
            // replaces an older pending id, so the older result is then ignored.
            this.sendReplyReqId = this.replySender.send(Session.getCurrent(), this.eventId, reply);
        } else {
            form.dismiss();
        }
    }

    /**
     * On success the progress is hidden, the success message is shown with the iCalendar text, and
     * the form closes.
     */
    private void onEventUpdated(@NonNull String iCalendar) {
        form.dismissProgress();
        form.showSuccessMessage(iCalendar, updateEventSuccessMessage);
        form.dismiss();
    }

    /**
     * On failure the form stays open; only the progress is hidden and the error is shown.
     */
    private void onUpdateEventFailed(@Nullable Throwable error) {
        form.dismissProgress();
        form.showErrorMessage(error, updateEventErrorMessage);
    }
}
