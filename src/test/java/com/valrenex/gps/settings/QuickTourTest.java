/*
 * Opens the quick tour from a player's settings, checks that it is marked completed as soon as it
 * opens, pages through its four pages, and closes it with the done item.
 */
package com.valrenex.gps.settings;

import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.quicktour.QuickTourActivity;
import com.valrenex.tokknox.users.model.Session;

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
public class QuickTourTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    @Test
    public void takeTheQuickTour() throws Exception {
        final GpsSettingsActivity settings = Screens.settings(Screens.dashboard("player@example.com", "player123"));
        // Not yet completed before the tour is opened.
        assertFalse(QuickTourActivity.hasCompleted(settings, Session.getCurrent()));
        Screens.clickPreference((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("ContentFrag"),
                "pref_key_quick_tour");
        final QuickTourActivity tour = Screens.open(settings, QuickTourActivity.class);
        // Completion is recorded on opening, not on finishing, so it is checked before any page is
        // turned.
        assertTrue(QuickTourActivity.hasCompleted(tour, Session.getCurrent()));

        final ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(tour.findViewById(R.id.screenshot2));
        // Swiped through to the last page, under the indicator.
        assertNotNull(tour.findViewById(R.id.pageIndicator));
        // Moves to pages 1, 2 and 3 without smooth scrolling, with a frame after each so the
        // page's views get created; index 3 is the last of the four.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page, false);
            Screens.nextFrame();
        }
        assertEquals(3, pager.getCurrentItem());
        assertNotNull(tour.findViewById(R.id.description));

        shadowOf(tour).clickMenuItem(R.id.action_done);
        // Checked with no wait, so done must finish the tour within the click.
        assertTrue(tour.isFinishing());
    }
}
