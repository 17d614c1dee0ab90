/*
 * Runs a four-page swipeable tour of the app and marks it as seen for the signed-in user. onCreate
 * connects a ViewPager to a page indicator and writes a flag, keyed by the session's user ID, into
 * a private preferences file. hasCompleted reads that same flag so that callers can decide whether
 * to show the tour. The Done menu action closes the screen, and each page is a ScreenshotFragment
 * that animates chosen views of its layout.
 */
package com.valrenex.gps.quicktour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.valrenex.gps.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.users.model.Session;
import com.viewpagerindicator.PageIndicator;

/**
 * Show quick tour of the app and record in the shared preferences that the user has viewed this activity.
 */
public class QuickTourActivity extends TokKnoxActivity {

    /**
     * Every key in this file is a user ID, so several users on one device each keep their own
     * flag.
     */
    private static final String PREF_NAME = "QuickTour.pref";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_tour);

        setUpAppBar(R.id.appBar);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new QuickTourPagerAdapter(getSupportFragmentManager()));
        PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(pager);
        // The seen flag below is written as soon as the tour opens, whether or not the user
        // reaches the last page, and commit stores it synchronously.
        pageIndicator.setCurrentItem(pager.getCurrentItem());

        // Record that the current user has viewed the quick tour
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(Session.getCurrent().getUserId(), true).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.simple_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Only the Done item is handled here; every other item goes to the base class.
        if (R.id.action_done == item.getItemId()) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Null arguments throw. A session without a user ID counts as not completed, and so does a
     * user ID that has never been stored in the preferences file.
     */
    public static boolean hasCompleted(Context context, Session session) {
        if(context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }
        if(session == null) {
            throw new IllegalArgumentException("Must supply the session instance");
        }
        boolean completed = false;
        if(session.getUserId() != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            completed = prefs.getBoolean(session.getUserId(), false);
        }
        return completed;
    }

    /**
     * A FragmentStatePagerAdapter destroys pages that are out of view and keeps their saved state,
     * so a page can be rebuilt through getItem or restored from ScreenshotFragment's saved state.
     */
    private static class QuickTourPagerAdapter extends FragmentStatePagerAdapter {

        public QuickTourPagerAdapter(FragmentManager fragMgr) {
            super(fragMgr);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment frag = null;

            // Each page passes view IDs and animation IDs of equal length, paired by index;
            // positions outside 0 to 3 match no case and return null.
            switch (position) {
                case 0:
                    frag = ScreenshotFragment.newInstance(R.layout.fragment_quick_tour_welcome,
                            new int[]{R.id.description2, R.id.description3, R.id.screenshot2},
                            new int[]{R.anim.screenshot_hints_on_top, R.anim.screenshot_hints_at_bottom, R.anim.screenshot_hide_and_show});
                    break;
                case 1:
                    frag = ScreenshotFragment.newInstance(R.layout.fragment_quick_tour_connect,
                            new int[]{R.id.description1, R.id.description2, R.id.description3},
                            new int[]{R.anim.screenshot_hints_on_top, R.anim.screenshot_hints_on_left, R.anim.screenshot_hints_on_left});
                    break;
                case 2:
                    frag = ScreenshotFragment.newInstance(R.layout.fragment_quick_tour_messaging,
                            new int[]{R.id.description},
                            new int[]{R.anim.screenshot_hints_at_bottom});
                    break;
                case 3:
                    frag = ScreenshotFragment.newInstance(R.layout.fragment_quick_tour_share,
                            new int[]{R.id.description},
                            new int[]{R.anim.screenshot_hints_on_top});
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem, or the pager would ask for a position
            // that yields null.
            return 4;
        }

    }

}
