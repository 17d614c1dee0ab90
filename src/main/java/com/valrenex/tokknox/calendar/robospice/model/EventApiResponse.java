/*
 * API response wrapper that carries a single event in its public field.
 */
package com.valrenex.tokknox.calendar.robospice.model;

import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.robospice.model.ApiResponse;

public class EventApiResponse extends ApiResponse {
    public EventImpl event;
}
