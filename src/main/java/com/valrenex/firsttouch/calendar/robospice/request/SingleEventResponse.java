/*
 * Gson target for responses carrying a single event object.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

import com.valrenex.tokknox.robospice.model.ApiResponse;

class SingleEventResponse extends ApiResponse {

	public EventResponseData event;

}
