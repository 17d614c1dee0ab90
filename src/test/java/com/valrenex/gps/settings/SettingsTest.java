/*
 * Runs one long test that reaches the settings through the dashboard's sign-out dialog. It then
 * clicks the settings preferences one after another, checking for each the screen, message, dialog
 * or summary that results. Every step runs against the same settings activity and its preference
 * fragment, so the steps depend on their order.
 */
package com.valrenex.gps.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.settings.DisplayWebpageActivity;
import com.valrenex.tokknox.settings.password.ChangePasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        // Paired with stop in tearDown; every test in the class runs between the two.
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void settingsFromTheDashboard() throws Exception {
        final GpsHomeActivity home = Screens.dashboard("coach@example.com", "coach123");
        // The sign-out dialog offers the settings too.
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        // Without running past the frame, the dialog fragment's dialog may not exist yet when it
        // is looked up by tag.
        Screens.nextFrame();
        final ListView choices = ((android.support.v7.app.AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("signOutDialog")).getDialog()).getListView();
        // Position 2 is the third and last choice; open below checks that it starts the settings
        // screen.
        assertEquals(3, choices.getAdapter().getCount());
        choices.performItemClick(null, 2, 2);
        final GpsSettingsActivity settings = Screens.open(home, GpsSettingsActivity.class);
        // The preferences live in a platform PreferenceFragment, so they are found through the
        // platform fragment manager rather than the support one.
        final PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag");
        assertEquals("coach@example.com", prefs.findPreference("pref_key_account").getSummary());
        assertEquals("1.0", prefs.findPreference("pref_key_version").getSummary());

        Screens.clickPreference(prefs, "pref_key_change_password");
        // Finished at once: this step only checks which screen the preference starts.
        Screens.open(settings, ChangePasswordActivity.class).finish();

        Screens.clickPreference(prefs, "pref_key_clear_cache");
        // The snackbar may appear later than the click, so the test waits before reading its text.
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        assertEquals(settings.getString(R.string.info_msg_clear_cache), SnackbarManager.getCurrentSnackbar().getText().toString());

        Screens.clickPreference(prefs, "pref_key_contact_name_sorting");
        final AlertDialog sorting = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing position 1, the second choice, should turn the preference's summary into "Last
        // name"; the wait below polls for it.
        sorting.getListView().performItemClick(null, 1, 1);
        Screens.nextFrame();
        TestHost.waitFor(() -> "Last name".equals(String.valueOf(prefs.findPreference("pref_key_contact_name_sorting").getSummary())));

        // The colour of the user's own calendar goes to the server.
        TestHost.waitFor(() -> prefs.findPreference("pref_key_calendar_color").isEnabled());
        Screens.clickPreference(prefs, "pref_key_calendar_color");
        // Child 2 of the sample grid is the third colour shown; the positive button then confirms
        // it.
        final AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        ((GridView) colours.findViewById(R.id.samples)).getChildAt(2).performClick();
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.nextFrame();
        TestHost.waitFor(() -> settings.getString(R.string.info_msg_update_calendar).equals(ShadowToast.getTextOfLatestToast()));

        Screens.clickPreference(prefs, "pref_key_terms_of_service");
        // The terms page opens in its own activity, whose web view must have loaded the configured
        // URL.
        final DisplayWebpageActivity terms = Screens.open(settings, DisplayWebpageActivity.class);
        assertEquals(settings.getString(R.string.appconfig_terms_of_service_url),
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Terms of service", terms.getSupportActionBar().getTitle());
    }
}
