package com.valrenex.tokknox.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;

public final class PhoneUtils {

    private PhoneUtils() {}

    /**
     * <p>Make a phone call to a phone number.</p>
     * @param context A context to get required system service.
     * @param number A string representing the phone number to be called.
     * @return if the phone call was initiated.
     */
    public static boolean makePhoneCall(@NonNull Context context, @NonNull String number) {
        boolean initiated = false;
        PackageManager pkgMgr = context.getPackageManager();
        // Devices without telephony, such as many tablets, return false before any intent is
        // built.
        if (pkgMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // ACTION_DIAL only opens the dialer with the number filled in, so no CALL_PHONE
            // permission is needed and the user still confirms the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + number));
            // Checking for a handler avoids ActivityNotFoundException when no dialer app exists.
            if (pkgMgr.queryIntentActivities(callIntent, 0).size() > 0) {
                context.startActivity(callIntent);
                initiated = true;
            }
        }
        return initiated;
    }

    /**
     * <p>Send a SMS to a phone number.</p>
     * @param context A context to get required system service.
     * @param number A string representing the phone number to send the SMS to.
     * @return if the SMS was initiated.
     */
    public static boolean sendSms(@NonNull Context context, @NonNull String number) {
        boolean initiated = false;
        PackageManager pkgMgr = context.getPackageManager();
        if (pkgMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // The smsto scheme with ACTION_SENDTO limits handlers to messaging apps and fills in
            // the recipient only.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
            if (pkgMgr.queryIntentActivities(smsIntent, 0).size() > 0) {
                context.startActivity(smsIntent);
                initiated = true;
            }
        }
        return initiated;
    }
}
