/*
 * Sends an RSVP reply and returns its request id. The outcome is published later through the
 * Observable returned by getEventSource.
 */
package com.valrenex.firsttouch.calendar.rsvpreply;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.firsttouch.calendar.rsvpreply.request.SendRsvpReplyRequestId;
import com.valrenex.tokknox.users.model.Session;

import java.util.Observable;

public interface RsvpReplySender {
    @NonNull
    Observable getEventSource();

    @NonNull
    SendRsvpReplyRequestId send(@NonNull Session session, @NonNull String eventId, @NonNull Attendee reply);
}
