/*
 * Checks that a picture chosen in the settings becomes the dashboard's wallpaper. It goes from the
 * settings' wallpaper preference to the chooser, answers the picker with a 300 by 500 picture and
 * confirms. Then it takes the dashboard through a pause and resume so it shows the new state.
 */
package com.valrenex.gps.settings;

import android.preference.PreferenceFragment;
import android.widget.GridView;
import android.widget.ImageView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.tokknox.wallpaper.ChooseWallpapersActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void chooseAWallpaperAndSeeItBehindTheDashboard() throws Exception {
        final GpsHomeActivity home = Screens.dashboard("parent@example.com", "parent123");
        final GpsSettingsActivity settings = Screens.settings(home);
        Screens.clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag"),
                "pref_key_wallpaper");
        final ChooseWallpapersActivity choose = Screens.open(settings, ChooseWallpapersActivity.class);
        // The add button starts the picture picker that pickPicture answers.
        choose.findViewById(R.id.fab).performClick();
        Screens.pickPicture(choose, 300, 500);
        // Exactly one wallpaper: the picture just picked.
        assertEquals(1, ((GridView) choose.findViewById(R.id.wallpapers)).getAdapter().getCount());
        shadowOf(choose).clickMenuItem(R.id.action_done);
        assertTrue(choose.isFinishing());

        // Back on the dashboard: the picture is its wallpaper and the tiles let it show through.
        Screens.leaveAndComeBack(home);
        // An intrinsic height of 500 tells the picked 300 by 500 picture apart from any other
        // drawable.
        final ImageView wallpaper = (ImageView) home.findViewById(R.id.wallpaperView);
        TestHost.waitFor(() -> wallpaper.getDrawable() != null && wallpaper.getDrawable().getIntrinsicHeight() == 500);
        final GridView tiles = (GridView) home.findViewById(R.id.grid);
        // Each tile's background must come from the semi-transparent drawable once a wallpaper is
        // set.
        TestHost.waitFor(() -> shadowOf(tiles.getAdapter().getView(0, null, tiles).getBackground()).getCreatedFromResId()
                == R.drawable.module_button_semi_transparent);
    }
}
