/*
 * Shows rotating ad banners in an image view and opens the shown banner's link when it is tapped.
 * An AdBannerManager, built when the fragment attaches to its activity, hands each banner bitmap
 * and its link to onShowBanner, which stores the link and swaps the image. The manager is started
 * in onResume and stopped in onPause, so banners arrive only while the fragment is resumed. A tap
 * turns the last received link into a view intent.
 */
package com.valrenex.gps.banner.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrenex.gps.banner.controller.AdBannerManager;
import com.valrenex.gps.library.R;

/**
 * Acts both as the manager's listener and as the click listener of its own image view.
 */
public class AdBannerFragment extends Fragment implements AdBannerManager.AdBannerManagerListener, View.OnClickListener {
    AdBannerManager manager;
    /**
     * Link of the banner now shown; it stays null until the first onShowBanner call, which the
     * click handler checks for.
     */
    String linkURL;

    // ----------------------------------------------------------------//
    // instance
    // ----------------------------------------------------------------//

    public static AdBannerFragment newInstance() {
        return new AdBannerFragment();
    }

    // ----------------------------------------------------------------//
    // Data members
    // ----------------------------------------------------------------//

    ImageView imageView;

    // ----------------------------------------------------------------//
    // Initialization
    // ----------------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_adbanner, null);
        imageView = (ImageView) v.findViewById(R.id.bannerImageView);
        // Taps are handled by onClick below, which does nothing until a banner has arrived.
        imageView.setOnClickListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // A new manager is built on every attach, bound to the host activity, with this fragment
        // as its listener.
        manager = new AdBannerManager(activity);
        manager.setListener(this);
        super.onAttach(activity);
    }

    // ----------------------------------------------------------------//
    // Life-cycle
    // ----------------------------------------------------------------//

    @Override
    public void onPause() {
        // Halts banner delivery while the fragment is not resumed; onResume starts it again.
        manager.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        manager.start();
        super.onResume();
    }

    // ----------------------------------------------------------------//
    // AdBannerManager.AdBannerManagerListener interface
    // ----------------------------------------------------------------//

    @Override
    public void onShowBanner(AdBannerManager manager, Bitmap banner, String url) {
        // Link and image are replaced together, so a later tap opens the link of the banner now on
        // screen.
        linkURL = url;
        imageView.setImageBitmap(banner);
    }

    // ----------------------------------------------------------------//
    // View.OnClickListener interface
    // ----------------------------------------------------------------//

    @Override
    public void onClick(View v) {
        // No banner shown yet, so there is no link to open
        if (linkURL == null) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkURL));
        try {
            // startActivity throws ActivityNotFoundException when no app handles the intent;
            // catching it leaves the tap with no effect.
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // No installed app can open this link
        }
    }
}
