/*
 * Fetches one image from a URL on a background thread and decodes it into a Bitmap. The result
 * reaches the listener on the UI thread: the success callback gets the bitmap, and the failure
 * callback runs whenever decoding gave null.
 */
package com.valrenex.gps.banner.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.net.URL;

public class AdBannerDownloadTask extends AsyncTask<String, Void, Bitmap>
{
    public interface AdBannerDownloadTaskListener
    {
        public void onBannerDownloaded(AdBannerDownloadTask task, Bitmap bitmap);
        public void onBannerDownloadFailed(AdBannerDownloadTask task, Exception error);
    }

    // Variables:
    AdBannerDownloadTaskListener listener;
    Exception exception;

    // Methods:
    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is read; calling execute with no arguments throws here, outside
        // the try block.
        String bannerURL = params[0];
        Bitmap bitmap = null;
        try {
            // Any failure, such as a malformed URL or an I/O error, is swallowed and leaves bitmap
            // null; decodeStream also yields null for data it cannot decode.
            bitmap = BitmapFactory.decodeStream(new URL(bannerURL).openStream());
        } catch (Exception e) {}
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // With no listener the decoded bitmap is dropped.
        if (listener != null) {
            if (result != null) {
                listener.onBannerDownloaded(this, result);
            } else {
                // The exception field is not assigned in this class, so this passes whatever it
                // holds.
                listener.onBannerDownloadFailed(this, exception);
            }
        }
        super.onPostExecute(result);
    }

    public void setListener(AdBannerDownloadTaskListener listener)
    {
        this.listener = listener;
    }
}
