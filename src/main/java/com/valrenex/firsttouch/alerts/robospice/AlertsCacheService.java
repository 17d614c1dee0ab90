package com.valrenex.firsttouch.alerts.robospice;

import com.valrenex.tokknox.robospice.LocalTaskService;

/**
 * Spice service that runs the alerts cache requests (load, save, delete) on the local feeds
 * database. As a local task service it keeps results such as Integer and AlertCacheInfo in its
 * JSON file cache and always reports the network as available.
 */
public class AlertsCacheService extends LocalTaskService {
}
