package com.valrenex.firsttouch.calendar.rsvpreply;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;

/**
 * Presents the RSVP reply form of one event; setEventId and setForm must be called before onStart.
 */
public interface RsvpReplyPresenter extends ActivityLifeCycleListener {

    void setEventId(@NonNull String eventId);

    void setForm(@NonNull RsvpReplyForm form);

    void onAttendanceChanged(@NonNull RsvpReplyForm form, boolean isAttending);

    void onInputCompleted(@NonNull RsvpReplyForm form);
}
