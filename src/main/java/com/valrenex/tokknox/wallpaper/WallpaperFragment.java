/*
 * Shows a wallpaper image that rotates through a list of URLs on a timer, with a built-in default
 * image as fallback. The user's stored list is used when the organization category is 0 and such a
 * list exists. Otherwise the organization's list is used, taken from saved state or from an
 * OrgInfoSource load started in onStart. The host activity must implement
 * OnWallpaperLoadedListener, which is told when a custom image finishes loading or the default is
 * shown. The source listener runs between onStart and onStop, and onStop also cancels the rotation
 * timer.
 */
package com.valrenex.tokknox.wallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpaperFragment extends Fragment
{
    private static final String TAG = "WallpaperFragment";
    /**
     * The index, interval and organization list survive recreation; the user list is not saved
     * because onStart reads it again.
     */
    private static final String STATE_KEY_CUR_INDEX = "StateKey.curIndex", STATE_KEY_ROTATION_INTERVAL_MS = "StateKey.rotateMs",
            STATE_KEY_WALLPAPERS = "StateKey.wallpapers";
    private static final long DEFAULT_ROTATE_INTERVAL_MS = 3000;
    private static final int DEFAULT_WALLPAPER_RES_ID = R.drawable.default_wallpaper;

    public interface OnWallpaperLoadedListener
    {
        void onCustomWallpaperLoaded(WallpaperFragment fragment, String uri);

        void onDefaultWallpaperLoaded(WallpaperFragment fragment);
    }

    private OnWallpaperLoadedListener onWallpaperLoadedListener;
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    private ImageLoader imgLoader;
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imgLoaderListener;
    private List<String> userWallpapers, orgWallpapers;
    private ImageView wallpaperView;
    private Timer rotateWallpaperTimer;
    private long rotateIntervalMs = DEFAULT_ROTATE_INTERVAL_MS;
    /**
     * The timer task advances this index from the timer's thread; a Runnable posted to the UI
     * thread reads it.
     */
    private int currentWallpaperIndex;// current wallpaper index

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // OnWallpaperLoadedListener.
        onWallpaperLoadedListener = (OnWallpaperLoadedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            rotateIntervalMs = savedInstanceState
                    .getLong(STATE_KEY_ROTATION_INTERVAL_MS, DEFAULT_ROTATE_INTERVAL_MS);
            // Restored index may exceed a list reloaded later; onStart clamps it for user and org
            // wallpapers, and onOrganizationLoaded for a freshly loaded org list.
            currentWallpaperIndex = savedInstanceState.getInt(STATE_KEY_CUR_INDEX);

            // Restoring the organization list lets onStart show it without loading the
            // organization again.
            String json = savedInstanceState.getString(STATE_KEY_WALLPAPERS);

            if (null != json) {
                Type type = new TypeToken<List<String>>(){}.getType();
                orgWallpapers = GsonFactory.obtain().fromJson(json, type);
            }
        }

        imgLoader = ThumbnailUtils.getImageLoader(getActivity());
        // Only a completed load notifies the host. A failed load shows DEFAULT_WALLPAPER_RES_ID
        // through showImageOnFail without calling onDefaultWallpaperLoaded.
        imgLoaderListener = new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                onWallpaperLoadedListener.onCustomWallpaperLoaded(WallpaperFragment.this, imageUri);
            }
        };

        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(DEFAULT_WALLPAPER_RES_ID)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(1000))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // For organization category 0, load user's wallpapers
        if (Session.getCurrent().getOrganizationCategory() == 0) {
            // The result is null when the user has nothing stored, which leaves the organization
            // list as the source.
            userWallpapers = UserWallpapers.get(getActivity(), Session.getCurrent().getUserId());
        }

        // Source for the org's wallpapers
        orgInfoSource = new SpiceOrgInfoSource(getActivity());
        // Missing extras, a missing wallpaper config, an empty URL list or an unknown organization
        // each lead to the default image.
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener()
        {
            @Override
            public void onOrganizationLoaded(@NonNull OrgInfoSource orgInfoSource, @NonNull Organization org)
            {
                Organization.Extras extras = org.getExtras();
                if (null == extras) {
                    showDefaultWallpaper();
                    return;
                }

                Organization.WallpaperConfig config = extras.wallpapers;
                if (null == config) {
                    showDefaultWallpaper();
                    return;
                }

                List<String> orgWallpapers = config.getImageUrls();
                if (null == orgWallpapers || orgWallpapers.size() == 0) {
                    showDefaultWallpaper();
                    return;
                }

                // showWallpaper prefers a non-null userWallpapers, so this list is displayed only
                // when the user has no list of their own.
                WallpaperFragment.this.orgWallpapers = orgWallpapers;

                // A configured interval of zero or less falls back to 3000 ms.
                rotateIntervalMs = config.getRotationIntervalMs();
                if (rotateIntervalMs <= 0) {
                    rotateIntervalMs = DEFAULT_ROTATE_INTERVAL_MS;
                }

                // A restored index can outrun a newly loaded list; for example, index 4 with a
                // 3-item list resets to 0.
                if (currentWallpaperIndex >= orgWallpapers.size()) {
                    currentWallpaperIndex = 0;
                }
                showWallpaper();
            }

            @Override
            public void onOrganizationNotFound(@NonNull OrgInfoSource orgInfoSource, @NonNull String orgId)
            {
                TokKnoxLog
                        .e(TAG, "Organization with ID %s not found on server!", orgId);
                showDefaultWallpaper();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_KEY_CUR_INDEX, currentWallpaperIndex);
        outState.putLong(STATE_KEY_ROTATION_INTERVAL_MS, rotateIntervalMs);
        if (null != orgWallpapers && orgWallpapers.size() > 0) {
            outState.putString(STATE_KEY_WALLPAPERS, GsonFactory.obtain().toJson(orgWallpapers));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        wallpaperView = (ImageView) v.findViewById(R.id.wallpaperView);
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The listener is added before the source starts and before any load, so the source's
        // callbacks reach this fragment.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();

        // Reload user's wallpapers
        if (Session.getCurrent().getOrganizationCategory() == 0) {
            // Reading the list again on each start picks up changes saved by the chooser screen.
            userWallpapers = UserWallpapers.get(getActivity(), Session.getCurrent().getUserId());
        }

        // The order is user list first, then an organization list already held; only when neither
        // exists is the organization loaded.
        if (userWallpapers != null) {
            // If we have user's wallpapers already, show it
            if (currentWallpaperIndex >= userWallpapers.size()) {
                currentWallpaperIndex = 0;
            }
            showWallpaper();
        } else if (orgWallpapers != null) {
            if (currentWallpaperIndex >= orgWallpapers.size()) {
                currentWallpaperIndex = 0;
            }
            showWallpaper();
        } else {
            // Load wallpapers from org
            orgInfoSource.load(Session.getCurrent().getOrgId());
        }
    }

    @Override
    public void onStop()
    {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);

        if (rotateWallpaperTimer != null) {
            // Nulling the field makes the next showWallpaper create a new Timer, because a
            // cancelled Timer refuses new tasks.
            rotateWallpaperTimer.cancel();
            rotateWallpaperTimer.purge();
            rotateWallpaperTimer = null;
        }

        super.onStop();
    }

    private void showWallpaper()
    {
        // Chosen on each call and captured by both the posted Runnable and the timer task.
        final List<String> wallpapers = userWallpapers != null ? userWallpapers : orgWallpapers;
        // Posting moves the image load onto the UI thread, which matters because the timer task
        // calls showWallpaper from the timer's own thread.
        wallpaperView.post(new Runnable()
        {
            @Override
            public void run()
            {
                imgLoader.displayImage(wallpapers.get(currentWallpaperIndex), wallpaperView, displayOptions, imgLoaderListener);
            }
        });

        // Each call schedules one task, and that task calls showWallpaper again, which schedules
        // the next, so the tasks form a chain. A single-image list schedules nothing.
        if (wallpapers.size() > 1 && rotateIntervalMs > 0) {
            // Setup rotation timer
            if (rotateWallpaperTimer == null) {
                rotateWallpaperTimer = new Timer();
            }

            rotateWallpaperTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Move to next wallpaper
                    if (currentWallpaperIndex < wallpapers.size() - 1) {
                        currentWallpaperIndex++;
                    } else {
                        currentWallpaperIndex = 0;
                    }
                    showWallpaper();
                }
            }, rotateIntervalMs);
        }
    }

    private void showDefaultWallpaper()
    {
        // Sets the bundled image directly, without the image loader, and then tells the host.
        wallpaperView.setImageResource(DEFAULT_WALLPAPER_RES_ID);
        onWallpaperLoadedListener.onDefaultWallpaperLoaded(this);
    }

    public boolean hasCustomWallpaper()
    {
        // True when either list has entries, whichever one is on display.
        return (userWallpapers != null && userWallpapers.size() > 0)
                || (orgWallpapers != null && orgWallpapers.size() > 0);
    }
}
