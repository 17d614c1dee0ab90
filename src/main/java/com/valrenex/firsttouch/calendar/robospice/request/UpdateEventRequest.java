/*
 * Replaces an existing event's iCal definition through the updateEvent call and returns the iCal
 * text the server sends back. The event's ID and iCal message are copied into fields at
 * construction, so changes made to the Event afterwards are not sent. The calendar ID comes from
 * the caller, not from the event.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.apache.commons.lang3.StringUtils;

public class UpdateEventRequest extends TokKnoxApiRequest<String> {

	private final String calendarId;
	private final String eventId;
	private final String iCalDefinition;

	public UpdateEventRequest(@NonNull Session session, @NonNull String calendarId, @NonNull Event event) {
		super(String.class, session);
		this.calendarId = calendarId;
		this.eventId = event.getId();
		this.iCalDefinition = event.getICalMessage();
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		RequestBody formBody = new FormEncodingBuilder()
				.add("calendarId", calendarId)
				.add("eventId", eventId)
				.add("iCalMsg", iCalDefinition)
				.build();
		builder.url(serverBaseUrl + "updateEvent").post(formBody);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		SingleEventResponse eventResponse = getGson().fromJson(response.body().charStream(),
				SingleEventResponse.class);
		if (!eventResponse.isSucceeded())
			throw new TokKnoxApiException("updateEvent", eventResponse.errorCode, eventResponse.errorMessage);
		// Success with no event or a blank iCalMsg still fails, as error 500, so a returned value
		// is never blank iCal text.
		if (eventResponse.event == null || !StringUtils.isNotBlank(eventResponse.event.iCalMsg))
			throw new TokKnoxApiException("updateEvent", 500, "Missing event in response");
		return eventResponse.event.iCalMsg;
	}
}
