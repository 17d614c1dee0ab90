package com.valrenex.gps.banner.controller;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;

import com.valrenex.gps.banner.model.AdBanner;
import com.valrenex.gps.banner.model.AdBannerConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AdConfigDownloadTask extends AsyncTask<Uri, Void, AdBannerConfig> {
    public interface AdConfigDownloadTaskListener
    {
        public void onConfigDownloaded(AdConfigDownloadTask task, AdBannerConfig config);
        public void onConfigDownloadFailed(AdConfigDownloadTask task, Exception error);
    }

    // Variables:
    AdConfigDownloadTaskListener listener;
    String configFileName;
    Context ctx;
    /**
     * Holds the last error caught in doInBackground and is handed to the failure callback.
     */
    Exception exception;

    public AdConfigDownloadTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected AdBannerConfig doInBackground(Uri... params)
    {
        AdBannerConfig config = null;

        try
        {
            // A later URI's result overwrites an earlier one; a URI that fails in the inner block
            // keeps the config parsed before it.
            for (Uri uri : params)
            {
                InputStream in = null;

                //
                // Check if we need to load it from the assets folder
                //
                if ("file".equals(uri.getScheme()))
                {
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments.size() > 0 && "android_asset".equals(pathSegments.get(0)))
                    {
                        StringBuffer assetPath = new StringBuffer();
                        for (int i = 1; i < pathSegments.size(); i++)
                        {
                            assetPath.append(File.separator);
                            assetPath.append(pathSegments.get(i));
                        }
                        // Errors from building or opening the asset path hit the outer catch,
                        // which ends the loop and returns null.
                        assetPath.deleteCharAt(0); //Remove initial separator
                        in = ctx.getAssets().open(assetPath.toString());
                    }
                }

                try
                {
                    //
                    // Load it using the content provider
                    //
                    if (in == null)
                    {
                        in = ctx.getContentResolver().openInputStream(uri);
                    }

                    // Decodes the stream as UTF-8.
                    JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    config = readConfig(reader);
                    reader.close();
                    in.close();

                } catch (Exception e)
                {
                    // Logged and recorded, and the loop moves on to the next URI.
                    exception = e;
                    e.printStackTrace();
                }
            }

        } catch (Exception ex)
        {
            // Discards any config from earlier URIs, so the listener gets the failure callback.
            exception = ex;
            config = null;
        }

        return config;
    }

    @Override
    protected void onPostExecute(AdBannerConfig result) {
        super.onPostExecute(result);
        if (listener!=null)
        {
            if (result!=null)
            {
                listener.onConfigDownloaded(this, result);
            } else {
                listener.onConfigDownloadFailed(this, exception);
            }
        }
    }

    /**
     * Expects one top-level object: "duration" sets the rotation interval in seconds, and
     * "banners" is an array of objects whose "link" and "image" strings set the link and image
     * URLs. Other keys, nested values included, are skipped.
     */
    private AdBannerConfig readConfig(JsonReader reader) throws IOException
    {
        AdBannerConfig config = new AdBannerConfig();
        reader.beginObject();
        String fieldName = null;
        while (reader.hasNext())
        {
            fieldName = reader.nextName();

            if ("duration".equals(fieldName))
            {
                // A non-numeric value throws here, so that URI fails in doInBackground's inner
                // catch.
                config.rotateInterval = reader.nextInt();
            } else if ("banners".equals(fieldName)) {
                config.banners = new ArrayList<AdBanner>();
                reader.beginArray();
                while (reader.hasNext()) {
                    AdBanner banner = new AdBanner();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        fieldName = reader.nextName();
                        if ("link".equals(fieldName)) {
                            banner.linkURL = reader.nextString();
                        } else if ("image".equals(fieldName)) {
                            banner.bannerURL = reader.nextString();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // Entries lacking either string are dropped; {"image":"a.png"} with no "link"
                    // adds nothing.
                    if (banner.linkURL!=null && banner.bannerURL!=null) {
                        config.banners.add(banner);
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();
        return config;
    }

    public void setListener(AdConfigDownloadTaskListener l)
    {
        this.listener = l;
    }
}
