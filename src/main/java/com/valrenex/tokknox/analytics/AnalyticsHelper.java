/*
 * Forwards screen views and events from an activity to the analytics service registered with the
 * application, unless the signed-in user has opted out. Each method looks the service up by
 * AnalyticsService.SERVICE_NAME, then consults Session.getCurrent() and AnalyticsPreference before
 * recording. Nothing is recorded, and no error is raised, when the application is not a
 * TokKnoxApplication or no service is registered.
 */
package com.valrenex.tokknox.analytics;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Session;

public class AnalyticsHelper {

  public static void recordScreenView(@NonNull Activity activity, String screenName, String context) {
    Application application = activity.getApplication();
    if (application instanceof TokKnoxApplication) {
      AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication) application)
        .getService(AnalyticsService.SERVICE_NAME);

      if (analytics != null) {
        // Check whether the user opted-out from analytics reporting
        Session session = Session.getCurrent();
        // With no current session the opt-out check is skipped and the view is recorded, so opting
        // out only takes effect for a signed-in user.
        if (session == null || !AnalyticsPreference.hasOptedOut(activity, session.getUserId())) {
          analytics.recordScreenView(screenName, context);
        }
      }
    }
  }

  public static void recordEvent(@NonNull Activity activity, String category, String action, String label) {
    Application application = activity.getApplication();
    if (application instanceof TokKnoxApplication) {
      AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication) application)
        .getService(AnalyticsService.SERVICE_NAME);

      if (analytics != null) {
        // Check whether the user opted-out from analytics reporting
        Session session = Session.getCurrent();
        // Same rule as for screen views: a missing session means the event is recorded.
        if (session == null || !AnalyticsPreference.hasOptedOut(activity, session.getUserId())) {
          analytics.recordEvent(category, action, label);
        }
      }
    }
  }
}
