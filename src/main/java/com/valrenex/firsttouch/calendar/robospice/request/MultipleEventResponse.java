/*
 * Gson target for responses with an event list; getEvents turns a missing list into an empty one,
 * so callers can call isEmpty directly.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import com.valrenex.tokknox.robospice.model.ApiResponse;

import java.util.Collections;
import java.util.List;

class MultipleEventResponse extends ApiResponse {

	private List<EventResponseData> events;

	public List<EventResponseData> getEvents() {
		return events != null ? events : Collections.<EventResponseData>emptyList();
	}

}
