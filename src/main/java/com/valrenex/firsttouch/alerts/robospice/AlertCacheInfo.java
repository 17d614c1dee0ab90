/*
 * Plain holder pairing a list of alerts with a map from a string key to the latest cached DateTime
 * for that key.
 */
package com.valrenex.firsttouch.alerts.robospice;

import com.valrenex.firsttouch.alerts.model.Alert;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AlertCacheInfo {
	public List<Alert> alerts;
	public Map<String,DateTime> latestCacheTime;
}
