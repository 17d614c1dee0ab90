package com.valrenex.tokknox.calendar.robospice;

import com.valrenex.tokknox.robospice.LocalTaskService;

/**
 * Spice service for the requests that add and delete saved strings (locations, sub-locations,
 * teams, uniforms) in the calendar provider. They run locally, so it is a local task service.
 */
public class AutoSaveSourceService extends LocalTaskService {
}
