/*
 * Rotates ad banners for an activity and hands each bitmap and its link URL to a listener. start
 * refreshes the config when it is stale or missing, and if a config exists it starts a one-shot
 * Timer. When the Timer fires, the next banner in cyclic order comes from the cache or is
 * downloaded, and the next Timer is started only after that banner is shown or its download fails,
 * so one chain runs at a time. Timer callbacks hop to the UI thread, and the timer fields double
 * as cancel flags: stop nulls them so runnables already queued do nothing. Each config result
 * resets the refresh time and schedules an hourly refresh.
 */
package com.valrenex.gps.banner.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.valrenex.gps.banner.model.AdBannerConfig;
import com.valrenex.tokknox.storage.FileContentProvider;

import java.util.Timer;
import java.util.TimerTask;

public class AdBannerManager implements AdConfigDownloadTask.AdConfigDownloadTaskListener,
        AdBannerDownloadTask.AdBannerDownloadTaskListener
{
    public interface AdBannerManagerListener
    {
        public void onShowBanner(AdBannerManager manager, Bitmap bannerBitmap, String linkURL);
    }

    // Constants:
    public static final long UPDATE_INTERVAL = 60; // 1 minute

    // Variables:
    AdBannerManagerListener listener;
    /**
     * Needed for runOnUiThread in timer callbacks and as the Context for the config task.
     */
    Activity activity;
    AdBannerConfig config;
    /**
     * Points at the banner shown last or being downloaded; showNextBanner advances it before use.
     */
    int currentBannerIndex;
    /**
     * Milliseconds since the epoch; 0 means no config result has arrived yet.
     */
    long lastRefreshTime;
    Timer refreshTimer;
    Timer showBannerTimer;
    AdConfigDownloadTask configDownloadTask;
    AdBannerDownloadTask bannerDownloadTask;
    AdBannerCache cache;

    public AdBannerManager(Activity activity) {
        this.activity = activity;
        this.cache = new AdBannerCache(3);
    }

    public void start() {
        // Download the configuration if necessary
        long currentTime = System.currentTimeMillis();
        // UPDATE_INTERVAL is in seconds: 60 * 1000 = 60000 ms, so a refresh happens once more than
        // a minute has passed, or if none has happened yet or no config is held.
        if (currentTime - lastRefreshTime > UPDATE_INTERVAL*1000 || lastRefreshTime == 0 || config==null)
        {
            refreshConfig();
        }

        // refreshConfig works asynchronously, so on a first start config is still null and
        // rotation begins only from onConfigDownloaded.
        if (config!=null)
        {
            scheduleNextBanner();
        }
    }

    public void stop() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (showBannerTimer != null) {
            showBannerTimer.cancel();
            showBannerTimer = null;
        }

        // cancel(true) on an AsyncTask stops onPostExecute from running, so a cancelled task
        // reports to no listener.
        if (configDownloadTask!=null) {
            configDownloadTask.cancel(true);
            configDownloadTask = null;
        }
        if (bannerDownloadTask!=null) {
            bannerDownloadTask.cancel(true);
            bannerDownloadTask = null;
        }
    }

    public void setListener(AdBannerManagerListener listener)
    {
        this.listener = listener;
    }

    private void refreshConfig() {
        String bannerConf = null;
        // Config download is currently disabled
        if (false) {
            Uri[] uris = {
                Uri.parse("content://" + FileContentProvider.getAuthority().get() + "/" + bannerConf)
            };

            configDownloadTask = new AdConfigDownloadTask(activity);
            configDownloadTask.setListener(this);
            configDownloadTask.execute(uris);
        }
    }

    private void scheduleNextRefresh() {
        // An existing refresh timer is reused; purge drops its cancelled tasks before the new one
        // is queued.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        } else {
            refreshTimer.purge();
        }

        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null field means stop ran after this task was queued; nulling it
                        // afterwards makes the next scheduleNextRefresh create a fresh Timer.
                        if (refreshTimer!=null) {
                            refreshConfig();
                            refreshTimer = null;
                        }
                    }
                });
            }
        }, 3600000L); // 1 hour
    }

    private void scheduleNextBanner() {
        //
        // Schedule to show the next banner
        //
        showBannerTimer = new Timer();
        // rotateInterval is in seconds; a "duration" of 10 gives a 10000 ms delay. The task runs
        // once and is rescheduled after each banner.
        showBannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null when stop ran, or when showNextBanner already cleared it, so a
                        // stale run does nothing.
                        if (showBannerTimer!=null)
                        {
                            showNextBanner();
                        }
                    }
                });
            }
        }, config.rotateInterval *1000);
    }

    private void showNextBanner() {
        //
        // Show the next banner
        //
        if (config.banners.size() == 0) {
            // With an empty list no further banner is scheduled; rotation resumes only with a new
            // config.
            return;
        }
        // Wraps to the start: with 3 banners the index goes 1, 2, 0, 1, and so on.
        if (currentBannerIndex == config.banners.size()-1) {
            // Infinite Loop: When running out of banners, it cycles to the first one.
            currentBannerIndex = 0;
        } else {
            currentBannerIndex++;
        }
        String bannerURL = config.banners.get(currentBannerIndex).bannerURL;
        Bitmap bitmap = cache.get(bannerURL);
        if (bitmap == null) {
            bannerDownloadTask = new AdBannerDownloadTask();
            bannerDownloadTask.setListener(this);
            bannerDownloadTask.execute(bannerURL);
            // The one-shot timer has fired; the next one is started from the download callbacks
            // instead.
            showBannerTimer = null;
        } else {
            if (listener!=null) {
                listener.onShowBanner(this, bitmap,
                        config.banners.get(currentBannerIndex).linkURL);
            }
            showBannerTimer = null;
            // On a cache hit the banner is shown at once and the next one is queued right away.
            scheduleNextBanner();
        }
    }

    // Listener

    @Override
    public void onConfigDownloaded(AdConfigDownloadTask task, AdBannerConfig config) {
        // Update current config
        boolean configUpdated = false;
        // A config is taken when none is held or when it is not equal to the current one, so an
        // identical refresh keeps the rotation running undisturbed.
        if (this.config == null)
        {
            this.config = config;
            configUpdated = true;
        } else if (!this.config.equals(config))
        {
            this.config = config;
            configUpdated = true;
        }
        if (configUpdated) {
            // Clears the old rotation's timers and tasks before restarting with the new config.
            stop();
            this.currentBannerIndex = this.config.banners.size()-1; //Set index to last element so we start again from there.
            // With an empty banner list the index becomes -1, which showNextBanner never reads
            // because it returns early.
            showNextBanner();
        }
        // Both paths record the time and queue the next refresh, whether or not the config
        // changed.
        this.lastRefreshTime = System.currentTimeMillis();
        scheduleNextRefresh();
        configDownloadTask = null;
    }

    @Override
    public void onConfigDownloadFailed(AdConfigDownloadTask task, Exception error)
    {
        error.printStackTrace();
        this.lastRefreshTime = System.currentTimeMillis();
        scheduleNextRefresh();
        configDownloadTask = null;
    }

    @Override
    public void onBannerDownloaded(AdBannerDownloadTask task, Bitmap bitmap)
    {
        // The index still names the banner that was requested, because nothing advances it while a
        // download is pending.
        cache.put(config.banners.get(currentBannerIndex).bannerURL, bitmap);
        if (listener!=null) {
            listener.onShowBanner(this, bitmap, config.banners.get(currentBannerIndex).linkURL);
        }
        bannerDownloadTask = null;
        scheduleNextBanner();
    }

    @Override
    public void onBannerDownloadFailed(AdBannerDownloadTask task, Exception error)
    {
        bannerDownloadTask = null;
        // The failed banner is skipped; the next timer tick moves on to the following one.
        scheduleNextBanner();
    }
}
