/*
 * Holds string keys for fragment argument bundles: event start and end times, a stats template
 * name and a request cache key.
 */
package com.valrenex.gps.calendar;

public final class GpsFragArgKeys {
	public static final String ARGS_KEY_EVENT_START_TIME="GpsFragArgKeys.EventStart";
	public static final String ARGS_KEY_EVENT_END_TIME="GpsFragArgKeys.EventEnd";
	
	public static final String ARGS_KEY_STATS_TEMPLATE_NAME="GpsFragArgKeys.statsTemplateName";
	
	/**The cache key of the request
	 */
	public static final String ARGS_KEY_REQUEST_CACHE_KEY="GpsFragArgKeys.ReqCacheKey";
}
