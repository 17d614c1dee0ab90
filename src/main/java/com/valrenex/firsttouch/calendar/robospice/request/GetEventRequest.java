/*
 * Fetches the iCal text of one event by ID. buildRequest wraps the single ID in a one-element JSON
 * array for getEventsById, and loadDataFromNetwork parses the reply as a MultipleEventResponse and
 * returns the first event's iCalMsg.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

public class GetEventRequest extends TokKnoxApiRequest<String> {

	private final String eventId;

	public GetEventRequest(@NonNull Session session, @NonNull String eventId) {
		super(String.class, session);
		this.eventId = eventId;
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		List<String> eventIds = new ArrayList<>(1);
		eventIds.add(eventId);
		RequestBody formBody = new FormEncodingBuilder()
				.add("eventIds", getGson().toJson(eventIds))
				.build();
		builder.url(serverBaseUrl + "getEventsById").post(formBody);
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		Response response = executeRequest();
		MultipleEventResponse eventResponse = getGson().fromJson(response.body().charStream(),
				MultipleEventResponse.class);
		// An unsuccessful reply is rethrown with the server's own code and message; an empty event
		// list becomes a 404.
		if (!eventResponse.isSucceeded())
			throw new TokKnoxApiException("getEventsById", eventResponse.errorCode, eventResponse.errorMessage);
		if (eventResponse.getEvents().isEmpty())
			throw new TokKnoxApiException("getEventsById", 404, "Event Lookup  error");
		// Only the first returned event is used, even if the server returns more.
		return eventResponse.getEvents().get(0).iCalMsg;
	}
}
