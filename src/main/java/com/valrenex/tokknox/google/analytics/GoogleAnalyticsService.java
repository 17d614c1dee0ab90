/*
 * Records analytics events and screen views through one Google Analytics tracker, which is built
 * from an XML tracker configuration when the injector creates this singleton. Events always carry
 * a category and an action, and get a label only when it is non-blank. A screen view first sets
 * the tracker's current screen name and then sends an app-view hit, so the hit reports that name.
 */
package com.valrenex.tokknox.google.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.google.R;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class GoogleAnalyticsService
    implements AnalyticsService {

    private static final String SCREEN_NAME_FORMAT = "%s (%s)";

    private Tracker tracker;

    @Inject
    public GoogleAnalyticsService(@NonNull Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.newTracker(R.xml.global_tracker);
    }

    @Override
    public void recordEvent(@NonNull String category, @NonNull String action, String label) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        builder.setCategory(category).setAction(action);

        // A null, empty or whitespace-only label is left off the event entirely rather than sent
        // as an empty label.
        if (StringUtils.isNotBlank(label)) {
            builder.setLabel(label);
        }

        tracker.send(builder.build());
    }

    @Override
    public void recordScreenView(@NonNull String screenName, String moduleName) {
        if (StringUtils.isNotBlank(moduleName)) {
            // When a module name is given, the screen name becomes, for example, "Home (Chat)" for
            // screen "Home" and module "Chat"; a blank module name leaves just "Home".
            tracker.setScreenName(String.format(SCREEN_NAME_FORMAT, screenName, moduleName));
        }
        else {
            tracker.setScreenName(screenName);
        }

        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

}
