/*
 * Tests the coach's Manage team screen: one test sets a logo and a wallpaper that the server
 * saves, and the other adds a wallpaper the server refuses. openManageTeam must pass the admin
 * sign-in first, whose result is handed back to settings before Manage team is looked for. Both
 * screens count as ready only once their ViewSwitcher shows child 1. Results are checked in the
 * server store started by setUp, on the org with id org-team.
 */
package com.valrenex.gps.settings;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.google.gson.JsonObject;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.server.StandInServer;
import com.valrenex.gps.server.Store;
import com.valrenex.tokknox.login.admin.AdminSignInActivity;
import com.valrenex.tokknox.settings.ManageTeamActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageTeamTest {
    /**
     * Set in setUp; the tests read the saved org and its uploaded files from this store.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** Manage team from the coach's settings, after the admin sign-in; returns it once the team loaded. */
    private ManageTeamActivity openManageTeam() throws Exception {
        final GpsSettingsActivity settings = Screens.settings(Screens.dashboard("coach@example.com", "coach123"));
        Screens.clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag"),
                "pref_key_manage_team");
        final AdminSignInActivity admin = Screens.open(settings, AdminSignInActivity.class);
        // Fields are typed only once child 1 shows; the tests treat that switch as the screen
        // being ready.
        TestHost.waitFor(() -> ((ViewSwitcher) admin.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        ((EditText) admin.findViewById(R.id.email)).setText("coach@example.com");
        ((EditText) admin.findViewById(R.id.password)).setText("coach123");
        shadowOf(admin).clickMenuItem(R.id.action_done);
        TestHost.waitFor(admin::isFinishing);
        // The admin result goes back to settings before Manage team is looked for among the
        // screens settings started.
        Screens.returnResult(admin, settings);

        final ManageTeamActivity manage = Screens.open(settings, ManageTeamActivity.class);
        TestHost.waitFor(() -> ((ViewSwitcher) manage.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
        return manage;
    }

    /** Taps "Add a wallpaper" and picks a picture of that size. */
    private static void addWallpaper(ManageTeamActivity manage, int width, int height) throws Exception {
        final RecyclerView wallpapers = (RecyclerView) manage.findViewById(android.R.id.list);
        // Layout is forced so the RecyclerView binds its rows; before that,
        // findViewHolderForAdapterPosition returns null.
        Screens.layout(wallpapers);
        // Row 0 is treated as the add entry; its click starts the picker that pickPicture answers.
        wallpapers.findViewHolderForAdapterPosition(0).itemView.performClick();
        Screens.pickPicture(manage, width, height);
    }

    @Test
    public void setTheLogoAndAWallpaper() throws Exception {
        final ManageTeamActivity manage = openManageTeam();
        manage.findViewById(R.id.editAvatarButton).performClick();
        // The logo is 100 by 100 and the wallpaper below is 400 by 400, larger than the 200 by 200
        // the other test shows being refused.
        Screens.pickPicture(manage, 100, 100);
        addWallpaper(manage, 400, 400);

        shadowOf(manage).clickMenuItem(R.id.action_done);
        TestHost.waitFor(manage::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
        final Store.Org team = server.store().org("org-team");
        assertNotNull(team.icon);
        // The first saved wallpaper URL must start with the thumbnail prefix, and the rest of it
        // must be a key in the store's files.
        final String wallpaper = team.orgExtras.getAsJsonObject("wallpapers").getAsJsonArray("imageUrls").get(0).getAsString();
        assertTrue(wallpaper.startsWith("tokknox://thumbnail/"));
        assertNotNull(server.store().files.get(wallpaper.substring("tokknox://thumbnail/".length())));
    }

    @Test
    public void aWallpaperTheServerRefusesIsNotSet() throws Exception {
        final ManageTeamActivity manage = openManageTeam();
        // Too small for a wallpaper.
        addWallpaper(manage, 200, 200);

        shadowOf(manage).clickMenuItem(R.id.action_done);
        // The error appears as a snackbar; checking that its context is this screen stops a
        // snackbar left over from another screen from ending the wait.
        TestHost.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null && SnackbarManager.getCurrentSnackbar().getContext() == manage);
        assertEquals(manage.getString(R.string.error_msg_update_failure), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertFalse(manage.isFinishing());
        final JsonObject extras = server.store().org("org-team").orgExtras;
        // No wallpapers entry was written to the org's extras after the refusal.
        assertFalse(extras.has("wallpapers"));
    }
}
