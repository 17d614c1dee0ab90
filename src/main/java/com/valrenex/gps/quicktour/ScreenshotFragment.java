/*
 * Shows one tour page by inflating a given layout and starting an animation on chosen views in it.
 * newInstance checks the layout ID and two parallel arrays, view IDs and animation resource IDs,
 * and stores them in the arguments. onCreate copies them into fields from the arguments or, on
 * recreation, from the saved state that onSaveInstanceState writes under the same keys.
 * onCreateView then inflates the layout and starts the animations.
 */
package com.valrenex.gps.quicktour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

public class ScreenshotFragment extends Fragment {

    private static final String ARGS_KEY_LAYOUT_RES_ID = "ArgsKey.layoutResId";
    private static final String ARGS_KEY_ANIMATE_RES_IDS = "ArgsKey.animateResIds";
    private static final String ARGS_KEY_ANIMATION_RES_IDS = "ArgsKey.animationResIds";

    private int layoutResId;
    private int[] animateResIds;
    private int[] animationResIds;

    public static ScreenshotFragment newInstance(int layoutResId, int[] animateResIds, int[] animationResIds) {
        // IDs at or below zero are rejected, and whenever view IDs are given the two arrays must
        // have equal length; for example, two views with one animation throws.
        if(layoutResId <= 0) {
            throw new IllegalArgumentException("Invalid layout resource ID");
        }
        if(animateResIds != null && animateResIds.length > 0 &&
                (animationResIds == null || animationResIds.length != animateResIds.length)) {
            throw new IllegalArgumentException("Size of animateResIds and animationResIds must match");
        }
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_LAYOUT_RES_ID, layoutResId);
        // Empty arrays are left out of the bundle, so onCreate reads them back as null.
        if(animateResIds != null && animateResIds.length > 0) {
            args.putIntArray(ARGS_KEY_ANIMATE_RES_IDS, animateResIds);
        }
        if(animationResIds != null && animationResIds.length > 0) {
            args.putIntArray(ARGS_KEY_ANIMATION_RES_IDS, animationResIds);
        }
        ScreenshotFragment frag = new ScreenshotFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            Bundle args = getArguments();
            if(args != null) {
                layoutResId = args.getInt(ARGS_KEY_LAYOUT_RES_ID);
                animateResIds = args.getIntArray(ARGS_KEY_ANIMATE_RES_IDS);
                animationResIds = args.getIntArray(ARGS_KEY_ANIMATION_RES_IDS);
            }
        } else {
            // Restore saved state
            layoutResId = savedInstanceState.getInt(ARGS_KEY_LAYOUT_RES_ID);
            animateResIds = savedInstanceState.getIntArray(ARGS_KEY_ANIMATE_RES_IDS);
            animationResIds = savedInstanceState.getIntArray(ARGS_KEY_ANIMATION_RES_IDS);
        }

        // getInt returns zero for a missing key, so a fragment built without newInstance fails
        // here rather than at inflation.
        if(layoutResId == 0) {
            throw new IllegalArgumentException("Missing layout resource ID from fragment arguments or saved instance state");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(layoutResId, container, false);
        setUpAnimation(layout);
        return layout;
    }

    private void setUpAnimation(View layout) {
        // The i-th view gets the i-th animation, and views missing from the layout are skipped.
        // The animations start again on every view creation, for example each time the pager
        // rebuilds the page.
        if(animateResIds != null && animateResIds.length > 0) {
            int count = animateResIds.length;
            for (int i=0; i<count; i++) {
                View v = layout.findViewById(animateResIds[i]);
                if(v != null) {
                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), animationResIds[i]));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reuses the argument keys, so onCreate reads the arguments and the saved state in the
        // same way.
        outState.putInt(ARGS_KEY_LAYOUT_RES_ID, layoutResId);
        if(animateResIds != null) {
            outState.putIntArray(ARGS_KEY_ANIMATE_RES_IDS, animateResIds);
        }
        if(animationResIds != null) {
            outState.putIntArray(ARGS_KEY_ANIMATION_RES_IDS, animationResIds);
        }
    }

}
