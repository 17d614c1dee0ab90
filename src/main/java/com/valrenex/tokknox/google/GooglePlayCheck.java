package com.valrenex.tokknox.google;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * This class provides a helper method for checking Google Play Services availability.
 */
public class GooglePlayCheck {
    private static final String TAG = "GooglePlayCheck";

    /**
     * Request code passed to the error dialog, so the result of the resolution flow returns to the
     * calling activity's onActivityResult under this value.
     */
    public static final int REQUEST_CODE_GOOGLE_PLAY_SERVICES_RESOLUTION_REQUEST = 1331;

    /**
     * Tests if Google Play Services is supported on this device. Also, prompts the user if necessary to update or enable Google Play
     * Services on this device.
     * 
     * @param activity the activity to prompt user from if required.
     * @return true if Google Play Services is available and supported, false otherwise.
     */
    public static boolean isGooglePlayServicesAvailable(@NonNull final Activity activity) {
        // Emulator builds are treated as having Google Play Services
        if ("sdk_x86".equals(Build.PRODUCT) || "full_x86".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT)) {
            // Emulator products skip the real check and are reported as available, even if the
            // image has no Play Services.
            return true;
        }

        // Check that Google Play services is available
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        // Google Play services was not available for some reason
        else {
            // Google Play services is supported on this device, but perhaps it needs to be updated
            // or perhaps the user disabled(removed) it
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Log warning regarding that Google Play Services is absent or disabled on this device.
                TokKnoxLog.w(TAG, "Google Play Services is absent or disabled on this device. Return code: %d, error message: %s", resultCode, GooglePlayServicesUtil
                        .getErrorString(resultCode));

                // The dialog's result comes back to the activity; this method still returns false,
                // so the caller must check again after the user acts.
                final Dialog errDlg = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, REQUEST_CODE_GOOGLE_PLAY_SERVICES_RESOLUTION_REQUEST);
                errDlg.show();
            }
            // Google Play services is not supported on this device
            else {
                // Log error
                TokKnoxLog.e(TAG, "Google Play Services is not supported on this device! Return code: %d, error message: %s", resultCode, GooglePlayServicesUtil
                        .getErrorString(resultCode));

                // Display toast with a short message.
                Toast.makeText(activity,
                        String.format(activity.getString(R.string.google_play_check_services_error), activity.getString(R.string.appconfig_app_name)),
                        Toast.LENGTH_SHORT).show();

                // Finish the activity.
                activity.finish();
            }

            // Reached on both the recoverable and the unsupported path; in the unsupported case
            // the activity has already been asked to finish.
            return false;
        }
    }
}
