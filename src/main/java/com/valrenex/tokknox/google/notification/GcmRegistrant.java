package com.valrenex.tokknox.google.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.inject.Inject;
import com.valrenex.tokknox.google.R;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * This class provides access to GCM registration ID.
 */
public final class GcmRegistrant
    implements DeviceTokenStore {

    private static final String TAG = "GcmRegistrant";

    /**
     * The Android preference file for GCM.
     */
    private static final String REG_ID_PREF_FILE = "GcmRegIdPref";

    /**
     * The version of the app for which the registration ID was stored.
     */
    private static final String REG_ID_FOR_APP_VERSION = "GcmRegIdForAppVersion";

    /**
     * The registration ID for the app.
     */
    private static final String REG_ID_PREF_KEY = "GcmRegId";

    /**
     * The Android application context.
     */
    @Inject
    private Context context;

    /**
     * Returns the current application version in integer.
     * 
     * @return the integer representation of the current application version.
     */
    private int getAppVersionInt() {
        try {
            // versionCode keys the stored registration ID, so a new build forces re-registration.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public String getToken()
        throws Exception {
        // Fetch preferences to see if the registration ID is stored.
        SharedPreferences prefs = context.getSharedPreferences(REG_ID_PREF_FILE, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(REG_ID_PREF_KEY, null);
        // -1 marks no stored version, so a missing entry always counts as outdated.
        int registeredVersion = prefs.getInt(REG_ID_FOR_APP_VERSION, -1);
        int currentVersion = getAppVersionInt();

        // Registers again when there is no ID or the app version changed since it was stored.
        if (registrationId == null || (registeredVersion != currentVersion)) {
            TokKnoxLog.i(TAG, "GCM registration ID is not found or outdated. Performing GCM registration...");

            SharedPreferences.Editor editor = prefs.edit();

            // Remove the registration ID if it is found but outdated.
            editor.remove(REG_ID_PREF_KEY).remove(REG_ID_FOR_APP_VERSION).apply();

            // Try to get a new registration ID from Google GCM.
            registrationId = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.appconfig_gcm_sender_id));
            // register() blocks on the network and throws on failure, so this must not be called
            // on the main thread.
            TokKnoxLog.i(TAG, "GCM registration succeeded.");

            // Store the registration ID.
            editor.putString(REG_ID_PREF_KEY, registrationId).putInt(REG_ID_FOR_APP_VERSION, currentVersion).apply();
        }

        return registrationId;
    }

    @Override
    public String getAppId() {
        // App ID comes from a resource, not from the package.
        return context.getResources().getString(R.string.appconfig_pgn_app_id);
    }

    @Override
    public String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns the human-readable versionName, not the versionCode used to key the stored
            // token.
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
