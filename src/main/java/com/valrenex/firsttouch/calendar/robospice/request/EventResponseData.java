/*
 * Holds one event entry of a Tokknox response, filled by Gson by field name.
 */
package com.valrenex.firsttouch.calendar.robospice.request;

class EventResponseData {

	public String id;
	public String creatorId;
	public String iCalMsg;

}
