/*
 * Tests two settings entries on a coach's dashboard in one run. Send feedback needs an email app
 * on the device and hands it a mailto intent. The analytics opt-out stops later screen views from
 * being reported. Analytics is checked by reading the last reported screen name from the
 * application's Analytics service, so the final check passes only if opening News leaves the name
 * the feedback screen set.
 */
package com.valrenex.gps.settings;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.Tracker;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.news.NewsActivity;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsPreference;
import com.valrenex.tokknox.settings.AnalyticsPreferenceActivity;
import com.valrenex.tokknox.support.SendFeedbackActivity;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackAndAnalyticsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** The screen name the app's analytics service reported last. */
    private static String lastScreenView() {
        // The service is fetched by the name Analytics and its private tracker field is read by
        // reflection, so renaming that field breaks this helper.
        final Object analytics = ((TokKnoxApplication) RuntimeEnvironment.getApplication()).getService("Analytics");
        return ((Tracker) ReflectionHelpers.getField(analytics, "tracker")).get("&cd");
    }

    @Test
    public void sendFeedbackThenOptOutOfAnalytics() throws Exception {
        final GpsHomeActivity home = Screens.dashboard("coach@example.com", "coach123");
        final GpsSettingsActivity settings = Screens.settings(home);
        final PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag");

        // The device has an email app.
        final ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@example.com", null)), mail);
        Screens.clickPreference(prefs, "pref_key_send_feedback");
        final SendFeedbackActivity feedback = Screens.open(settings, SendFeedbackActivity.class);
        assertTrue(Screens.text(feedback, R.id.instruction).contains("support@example.com"));
        // The name the feedback screen reported; the opt-out check at the end compares against
        // this same value.
        assertEquals("Support (Settings)", lastScreenView());
        final ViewGroup content = (ViewGroup) feedback.findViewById(R.id.instruction).getParent();
        ((Button) content.getChildAt(content.getChildCount() - 1)).performClick();
        final Intent email = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // For a mailto URI, the scheme-specific part is the bare address.
        assertEquals("support@example.com", email.getData().getSchemeSpecificPart());
        // The body has to include the signed-in user's email.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("coach@example.com"));

        // Opting out: the next screens are not reported.
        Screens.clickPreference(prefs, "pref_key_analytics");
        final AnalyticsPreferenceActivity optOut = Screens.open(settings, AnalyticsPreferenceActivity.class);
        final SwitchCompat disable = (SwitchCompat) optOut.findViewById(R.id.disableAnalyticsSwitch);
        assertFalse(disable.isChecked());
        // performClick toggles the unchecked switch on, and the opt-out is then stored under the
        // current session's user id, which the next assert reads.
        disable.performClick();
        assertTrue(AnalyticsPreference.hasOptedOut(optOut, Session.getCurrent().getUserId()));
        Screens.tapTile(home, "News");
        Screens.open(home, NewsActivity.class);
        // Still the feedback screen's name after News opened, which shows no screen view was sent
        // once opted out.
        assertEquals("Support (Settings)", lastScreenView());
    }
}
