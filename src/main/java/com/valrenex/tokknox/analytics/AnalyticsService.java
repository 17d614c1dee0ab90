/*
 * Contract for an analytics backend, which AnalyticsHelper looks up on the application under
 * SERVICE_NAME.
 */
package com.valrenex.tokknox.analytics;

public interface AnalyticsService {

  String SERVICE_NAME = "Analytics";

  void recordScreenView(String screenName, String context);

  void recordEvent(String category, String action, String label);
}
