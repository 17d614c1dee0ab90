/*
 * Checks the web-page screens of a coach's dashboard. The News, Store and Curriculum tiles each
 * open an activity whose content fragment loads a page and sets a title, and the dashboard's
 * second pager page shows the team's home page along with its bookmarks. A load is observed
 * through Robolectric's record of the last URL given to a WebView, found by a depth-first search
 * of the fragment's views. A page therefore counts as shown once it was requested, not once it
 * rendered.
 */
package com.valrenex.gps.settings;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.valrenex.gps.R;
import com.valrenex.gps.TestHost;
import com.valrenex.gps.curriculum.CurriculumActivity;
import com.valrenex.gps.navigation.GpsHomeActivity;
import com.valrenex.gps.news.NewsActivity;
import com.valrenex.gps.store.StoreActivity;
import com.valrenex.tokknox.browser.OrgBrowserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreensTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    /** The page the fragment's web view was told to load last, or null before it shows one. */
    private static String lastLoadedUrl(Fragment browser) {
        // getView is null before the fragment has a view; webView returns null for that, because
        // null is neither a WebView nor a ViewGroup.
        final WebView web = webView(browser.getView());
        return web != null ? shadowOf(web).getLastLoadedUrl() : null;
    }

    /**
     * Searches depth-first in child order and returns the first WebView met, so a tree with two
     * web views yields the earlier one.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final WebView web = webView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    /** Opens the tile's screen and checks the page and title it shows from the team's settings. */
    private static void checkPage(GpsHomeActivity home, String tile, Class<? extends AppCompatActivity> screen,
                                  String title, String url) throws Exception {
        Screens.tapTile(home, tile);
        final AppCompatActivity page = Screens.open(home, screen);
        // Both conditions are waited for together, because the fragment can appear before its page
        // is requested.
        TestHost.waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("ContentFragment") != null
                && url.equals(lastLoadedUrl(page.getSupportFragmentManager().findFragmentByTag("ContentFragment"))));
        // The title is checked only after the load has been seen, so it reflects the settings that
        // page was opened with.
        assertEquals(title, page.getSupportActionBar().getTitle());
    }

    @Test
    public void newsStoreCurriculumAndTheTeamPageWithItsBookmarks() throws Exception {
        final GpsHomeActivity home = Screens.dashboard("coach@example.com", "coach123");
        checkPage(home, "News", NewsActivity.class, "Club news", "https://www.example.com/springfield-fc/news");
        checkPage(home, "Store", StoreActivity.class, "Team store", "https://www.example.com/springfield-fc/store");
        checkPage(home, "Curriculum", CurriculumActivity.class, "U12 curriculum",
                "https://www.example.com/springfield-fc/u12/curriculum");

        // The dashboard's second page shows the team's home page; a bookmark opens its page there.
        final ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        final Fragment homePage = home.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // The browser is the first OrgBrowserFragment among HomeFragment's children; get throws
        // NoSuchElementException if there is none.
        final Fragment browser = homePage.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OrgBrowserFragment).findFirst().get();
        TestHost.waitFor(() -> "https://www.example.com/springfield-fc".equals(lastLoadedUrl(browser)));
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        // One frame lets the dialog shown by the menu click be added before it is looked up by
        // tag.
        Screens.nextFrame();
        final DialogFragment bookmarks = (DialogFragment) homePage.getChildFragmentManager().findFragmentByTag("bookmarksDialog");
        final ListView list = ((AlertDialog) bookmarks.getDialog()).getListView();
        // Two bookmarks; position 1, the second, is clicked, and its page and title are checked
        // next.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // Checked with no wait, so the load and the title change must both happen within the item
        // click.
        assertEquals("https://www.example.com/springfield-fc/fields", lastLoadedUrl(browser));
        assertEquals("Field directions", home.getSupportActionBar().getTitle());
    }
}
