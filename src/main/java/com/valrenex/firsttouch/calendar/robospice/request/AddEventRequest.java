/*
 * Creates a calendar event on the Tokknox API and returns the iCal text of what was created, in
 * one or two round trips. The first call posts the event's iCal message to addIcalEvent; a single
 * event's iCal comes back directly. When the reply lists child events, as for a recurring event,
 * their IDs are stored in resultEventIds, which switches buildRequest to a getEventsById body, and
 * a second call fetches one iCal per child.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.firsttouch.calendar.utils.Sanitizer;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.model.NeverRetryPolicy;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringList;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddEventRequest extends TokKnoxApiRequest<StringList> {

	private final String calendarId;
	private final Event event;
	/**
	 * Null until addEvent sees child events; buildRequest reads it to choose the endpoint, so it
	 * must be set before the second executeRequest.
	 */
	private List<String> resultEventIds;

	/**
	 * Adds the given event to the calendar and returns its iCal definition(s). In case of recurring
	 * events, this will be more than one definition.
	 * @param session The current users' session
	 * @param event Definition of the event to add to the calendar
     */
	public AddEventRequest(@NonNull Session session, @NonNull Event event) {
		super(StringList.class, session);
		this.calendarId = event.getCalendarId();
		// A null or blank calendar ID fails here at construction rather than as an API error
		// later.
		if (calendarId == null || StringUtils.isBlank(calendarId))
			throw new IllegalArgumentException("Cannot obtain calendar ID from event");
		this.event = event;
	}

	@Override
	protected void buildRequest(Request.Builder builder) {
		/*
		 * Tokknox only returns the iCal definition for single events. For recurring events, we need
		 * to retrieve the events by ID in a second step.
		 */
		if (resultEventIds == null) {
			RequestBody formBody = new FormEncodingBuilder()
					.add("calendarId", calendarId)
					.add("iCalMsg", event.getICalMessage())
					.build();
			builder.url(serverBaseUrl + "addIcalEvent").post(formBody);
		} else {
			RequestBody formBody = new FormEncodingBuilder()
					.add("eventIds", getGson().toJson(resultEventIds))
					.build();
			builder.url(serverBaseUrl + "getEventsById").post(formBody);
		}
	}

	@Override
	public StringList loadDataFromNetwork() throws Exception {
		// A non-null result means the server returned a single event's iCal, giving a list of size
		// one; null means child IDs were collected for a lookup.
		String iCal = addEvent();
		StringList list;
		if (iCal != null) {
			list = new StringList(1);
			list.add(iCal);
		} else {
			// The event already exists at this point, so the lookup is run under a policy that
			// does not retry.
			setRetryPolicy(new NeverRetryPolicy());
			list = retrieveEvents();
		}
		return list;
	}

	private static class AddEventResponse extends ApiResponse {
		public String iCalMsg;
		public String id;
		public List<ChildEventInfo> childEvents;
	}

	private static class ChildEventInfo {
		public String uid;
		public String dtstart;
		public String dtend;
	}

	private String addEvent() throws Exception {
		Response response = executeRequest();
		AddEventResponse result = getGson().fromJson(response.body().charStream(),
				AddEventResponse.class);
		if (!result.isSucceeded())
			throw new TokKnoxApiException("addIcalEvent", result.errorCode, result.errorMessage);
		String createdICal;
		// With no child events, the reply is accepted as a single event only if both id and
		// iCalMsg are non-blank; otherwise it is reported as error 500.
		if (result.childEvents == null || result.childEvents.isEmpty()) {
			if (StringUtils.isNotBlank(result.id) && StringUtils.isNotBlank(result.iCalMsg)) {
				createdICal = result.iCalMsg;
			} else {
				throw new TokKnoxApiException("addIcalEvent", 500,
						"Failed to retrieve ID of created event(s) from API response");
			}
		} else {
			createdICal = null;
			resultEventIds = new ArrayList<>(result.childEvents.size());
			for (ChildEventInfo childEventInfo : result.childEvents) {
				// Blank uids are dropped, so three children with one blank uid give two IDs to
				// look up.
				if (StringUtils.isNotBlank(childEventInfo.uid))
					resultEventIds.add(Sanitizer.removeIdSuffix(childEventInfo.uid));
			}
		}
		return createdICal;
	}

	private StringList retrieveEvents() throws Exception {
		Response response = executeRequest();
		MultipleEventResponse result = getGson().fromJson(response.body().charStream(),
				MultipleEventResponse.class);
		if (!result.isSucceeded())
			throw new TokKnoxApiException("getEventsById", result.errorCode, result.errorMessage);
		// An empty or missing events list is reported as 404 instead of returning an empty result.
		if (result.getEvents().isEmpty())
			throw new TokKnoxApiException("getEventsById", 404, "Event Lookup  error");
		StringList iCals = new StringList(result.getEvents().size());
		for (EventResponseData eventResponseData : result.getEvents())
			iCals.add(eventResponseData.iCalMsg);
		return iCals;
	}

}
