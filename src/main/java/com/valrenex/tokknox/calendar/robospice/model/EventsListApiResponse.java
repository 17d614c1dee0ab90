/*
 * API response wrapper that carries a list of events in one public field.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;

public class EventsListApiResponse extends ApiResponse {
    public EventsList events;
}
