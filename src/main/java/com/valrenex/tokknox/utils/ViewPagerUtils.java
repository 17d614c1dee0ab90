package com.valrenex.tokknox.utils;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Provides the getFragment(...) method which is used to retrieve the fragment at a given position in a ViewPager
 * backed by a FragmentPagerAdapter or a FragmentStatePagerAdapter.
 */
public class ViewPagerUtils {

    /**
     * Not instantiable
     */
    private ViewPagerUtils() {
    }

    /**
     * Returns the fragment in the specified view pager at the given position if any.
     * @param pager The view pager
     * @param fragMgr The {@link FragmentManager} associated with the adapter of the view pager
     * @param position The position of the fragment in the list
     * @return The fragment if found or null
     */
    public static Fragment getFragment(@NonNull ViewPager pager, @NonNull FragmentManager fragMgr, int position) {

        // Stays null when the pager has no adapter or no fragment is found.
        Fragment fragment       = null;
        String   fragTag        = null;
        PagerAdapter adapter    = pager.getAdapter();

        if(adapter!=null) {

            if(position<0 || position >= adapter.getCount()) {
                throw new IllegalArgumentException("position out of range");
            }

            // Handle both FragmentPagerAdapter and FragmentStatePagerAdapter
            if(adapter instanceof FragmentPagerAdapter) {

                // Tag format used by FragmentPagerAdapter for the fragments it adds. The fragment
                // is null if that position has not been created yet.
                fragTag = "android:switcher:" + pager.getId() + ":" + position;
                fragment = fragMgr.findFragmentByTag(fragTag);

            } else if(adapter instanceof FragmentStatePagerAdapter) {

                // May create the fragment if it does not exist yet.
                fragment = (Fragment) adapter.instantiateItem(pager, position);

            } else {
                throw new UnsupportedOperationException("Class of pager adapter not supported");
            }

        }

        return fragment;
    }

}
