/*
 * Sends an attendee's RSVP for one event to ReplyEventInvite and returns the updated event's iCal
 * text from the reply. The form is built from the Attendee: attendance maps to partstat, an
 * absence adds excuse and notes, and a reply for someone other than the session user adds
 * replyAsUserId.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.commons.lang3.StringUtils;

public class ReplyRsvpRequest extends TokKnoxApiRequest<String> {

	private final String eventId;
	private final Attendee reply;
	private boolean delegatedReply;

	public ReplyRsvpRequest(@NonNull Session session, @NonNull String eventId, @NonNull Attendee reply) {
		super(String.class, session);
		this.eventId = eventId;
		this.reply = reply;
		// Null-safe comparison: a reply whose user ID differs from the session's is sent on that
		// user's behalf.
		this.delegatedReply = !StringUtils.equals(session.getUserId(), reply.getUserId());
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		FormEncodingBuilder formBuilder = new FormEncodingBuilder()
				.add("eventId", eventId)
				.add("partstat", Attendee.Attendance.ATTENDING.equals(reply.getAttendance())
										 ? "ACCEPTED"
										 : "DECLINED");
		if (Attendee.Attendance.NOT_ATTENDING.equals(reply.getAttendance()))
			formBuilder.add("xpgnnote", reply.getExcuse() + "|" + reply.getNotes());
		if (delegatedReply)
			formBuilder.add("replyAsUserId", reply.getUserId());
		builder.url(serverBaseUrl + "ReplyEventInvite").post(formBuilder.build());
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		SingleEventResponse eventResponse = getGson().fromJson(response.body().charStream(),
				SingleEventResponse.class);
		if (!eventResponse.isSucceeded())
			throw new TokKnoxApiException("ReplyEventInvite", eventResponse.errorCode, eventResponse.errorMessage);
		// A missing event or a blank iCalMsg is treated as server error 500.
		if (eventResponse.event == null || !StringUtils.isNotBlank(eventResponse.event.iCalMsg))
			throw new TokKnoxApiException("ReplyEventInvite", 500, "Missing iCalMsg in response");
		return eventResponse.event.iCalMsg;
	}

}
