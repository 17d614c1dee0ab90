package com.valrenex.tokknox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.net.URLEncoder;

public final class MapUtils {

    private static final String TAG = "MapUtils";

    /**
     * <p>Show the underlying address in the installed Map application.</p>
     * <p>If no suitable application exists when this method is called, it will try open the address in a browser.</p>
     * <p>If even a suitable browser app cannot be found, or any exception is raised during the method call,
     * this method does not raise any exception, it just ignore silently.</p>
     * @param address An address could be:
     *      <ul><li>Coordinates(latitude and longitude).</li>
     *          <li>Human readable address(like a country, province, city, or more details).</li>
     *          <li>Points Of Interest(POI), like house names and places of interest like those in Google Maps.</li>
     *          <li>POI followed by address, like "Green Woods, Seattle, WA, 98102".</li>
     *      </ul>
     * @return whether there's such application and we could open the address.
     */
    public static boolean displayMap(@NonNull Context context, @NonNull String address) {
        /* Using the generic geo Intent, the address can be shown in any suitable installed Map app. */
        boolean gotMapApp = false;

        // The geo URI keeps 0,0 as a placeholder position so the q parameter alone drives the
        // search; Uri.encode turns spaces and commas into percent escapes, e.g. "Seattle, WA"
        // becomes "Seattle%2C%20WA".
        Uri mapIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapIntentUri);
        PackageManager pkgMgr = context.getPackageManager();
        // Querying first avoids ActivityNotFoundException from startActivity when nothing handles
        // the geo scheme.
        if (pkgMgr.queryIntentActivities(mapIntent, 0).size() == 0) {
            // No suitable Map app is found, try to display it in a browser.
            try {
                // URLEncoder uses form encoding, so spaces become "+" here rather than "%20" as in
                // the geo URI above.
                String url = "http://maps.google.com/?q=" + URLEncoder.encode(address, "UTF-8");
                mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            catch (Exception e) {
                e.printStackTrace();
                TokKnoxLog.e(TAG, "Failed to construct URL to query map through browser!");
                // A null intent marks that no fallback could be built, which the checks below rely
                // on.
                mapIntent = null;
            }
            if (mapIntent != null && pkgMgr.queryIntentActivities(mapIntent, 0).size() == 0) {
                // Not any suitable app is found for opening the URL.
                mapIntent = null;
            }
        }
        // startActivity is still outside any try block, so an exception thrown there reaches the
        // caller.
        if (mapIntent != null) {
            context.startActivity(mapIntent);
            gotMapApp = true;
        }

        return gotMapApp;
    }
}
