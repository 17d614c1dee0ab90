/*
 * Shows a two-page pager over a wallpaper child fragment: page 0 is a navigation dashboard and
 * page 1 is an organization browser, with a page indicator. The dashboard given to newInstance is
 * stored as JSON in the arguments and rebuilt when the adapter creates page 0. Wallpaper callbacks
 * set a button style that is pushed into the live navigation page and also kept, and saved across
 * recreation, so a page created later starts with it. The adapter is made in onCreate and attached
 * in onViewCreated.
 */
package com.valrenex.tokknox.dashboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.browser.OrgBrowserFragment;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ViewPagerUtils;
import com.valrenex.tokknox.wallpaper.WallpaperFragment;
import com.viewpagerindicator.PageIndicator;

import org.apache.commons.lang3.StringUtils;

public class HomeFragment extends RoboFragment {
    protected static final String ARGS_KEY_DEFAULT_DASHBOARD = "ArgsKey.defaultDashboard";

    private static final String STATE_KEY_BUTTON_STYLE = "StateKey.buttonStyle";

    private static final int NAVIGATION_FRAGMENT_PAGE_INDEX = 0;
    private static final int BROWSER_FRAGMENT_PAGE_INDEX = 1;
    private static final String FRAGMENT_WALLPAPER = "WallpaperFragment";

    private ViewPager viewPager;

    private PagerAdapter pagerAdapter;
    /**
     * DEFAULT until a custom wallpaper loads or a saved non-default style is restored.
     */
    private NavigationFragment.ButtonStyle buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;

    public static HomeFragment newInstance(@NonNull Organization.Dashboard defaultDashboard) {
        Bundle args = new Bundle();
        // The dashboard is stored as a JSON string so it fits in the Bundle;
        // HomeScreenPagerAdapter.getItem parses it back with the same Gson factory.
        args.putString(ARGS_KEY_DEFAULT_DASHBOARD, GsonFactory.obtain().toJson(defaultDashboard));

        HomeFragment frag = new HomeFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wallpaper child is added only on first creation. On recreation the saved button
        // style is read instead.
        if (null == savedInstanceState) {
            // Create this fragment that takes care of displaying the wallpaper in this fragment.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.wallpaperFragment, new WallpaperFragment(), FRAGMENT_WALLPAPER)
                    .commit();
        } else {
            // A missing key falls back to DEFAULT's ordinal, which matches onSaveInstanceState
            // writing only non-default styles.
            int styleIdx = savedInstanceState.getInt(STATE_KEY_BUTTON_STYLE, NavigationFragment.ButtonStyle.DEFAULT.ordinal());
            buttonStyle = NavigationFragment.ButtonStyle.values()[styleIdx];
        }

        pagerAdapter = new HomeScreenPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (NavigationFragment.ButtonStyle.DEFAULT != buttonStyle) {
            outState.putInt(STATE_KEY_BUTTON_STYLE, buttonStyle.ordinal());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home, container, false);

        viewPager = (ViewPager) layout.findViewById(R.id.pager);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager.setAdapter(pagerAdapter);

        PageIndicator pageIndicator = (PageIndicator) view.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setCurrentItem(viewPager.getCurrentItem());

        // The listener is set through the indicator. On each selection of the browser page, it
        // looks the page up and, if found, shows its web view and records a screen view.
        pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (BROWSER_FRAGMENT_PAGE_INDEX == position) {
                    OrgBrowserFragment frag = (OrgBrowserFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), position);

                    if (frag != null) {
                        frag.showWebView();

                        AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication) getActivity().getApplication()).getService("Analytics");

                        if (analytics != null) {
                            String title = frag.getTitle();
                            // A blank browser title falls back to the generic browser title string
                            // for the analytics record.
                            if (!StringUtils.isNotBlank(title)) {
                                title = getString(R.string.fragment_browser_title);
                            }

                            analytics.recordScreenView(title, "Browser");
                        }
                    }
                }
            }
        });
    }

    /**
     * Moves one page left with animation and returns true; on page 0 it returns false so the
     * caller handles back. For example, back on the browser page returns to navigation.
     */
    public boolean handleBackPressed() {
        boolean handled = true;

        int curPage = viewPager.getCurrentItem();

        if (curPage > 0) {
            viewPager.setCurrentItem(curPage - 1, true);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Forwards to the browser page, and does nothing if that page fragment is not found.
     */
    public void goToBookmark(int position) {
        OrgBrowserFragment frag = (OrgBrowserFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), BROWSER_FRAGMENT_PAGE_INDEX);

        if (frag != null) {
            frag.goToBookmark(position);
        }
    }

    public void onDefaultWallpaperLoaded() {
        // The style is stored before the lookup, so a navigation page the adapter creates later
        // also gets it.
        buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;

        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);

        if (frag != null) {
            frag.setButtonStyle(buttonStyle);
        }
    }

    public void onCustomWallpaperLoaded() {
        // Like onDefaultWallpaperLoaded but with SEMI_TRANSPARENT, the style that
        // onSaveInstanceState keeps.
        buttonStyle = NavigationFragment.ButtonStyle.SEMI_TRANSPARENT;

        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);

        if (frag != null) {
            frag.setButtonStyle(buttonStyle);
        }
    }

    public void onSettingsUpdated() {
        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);

        if (frag != null) {
            frag.refreshUserAvatar();
        }
    }

    /**
     * Builds page 1 with ArgsKey.updateTitle set to true; being protected, it can be overridden to
     * supply another fragment.
     */
    protected Fragment createBrowserFragment() {
        OrgBrowserFragment frag = new OrgBrowserFragment();
        Bundle args = new Bundle();
        args.putBoolean("ArgsKey.updateTitle", true);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Creates pages for the two fixed indexes and throws for any other position; the navigation
     * page takes buttonStyle as it is at creation time.
     */
    private class HomeScreenPagerAdapter extends FragmentPagerAdapter {
        public HomeScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (NAVIGATION_FRAGMENT_PAGE_INDEX == position) {
                Organization.Dashboard defaultDashboard = GsonFactory.obtain().fromJson(getArguments().getString(ARGS_KEY_DEFAULT_DASHBOARD), Organization.Dashboard.class);
                fragment = NavigationFragment.newInstance(defaultDashboard, buttonStyle);
            } else if (BROWSER_FRAGMENT_PAGE_INDEX == position) {
                fragment = createBrowserFragment();
            } else {
                throw new IllegalArgumentException("Position " + position + " is not recognized");
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two page indexes handled in getItem.
            return 2;
        }
    }
}
