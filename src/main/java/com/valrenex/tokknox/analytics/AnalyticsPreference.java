/*
 * Stores per-user analytics opt-out flags in a private shared-preferences file keyed by user id;
 * setOptedOut writes them and hasOptedOut reads them.
 */
package com.valrenex.tokknox.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class AnalyticsPreference {

  private static final String PREF_FILE = "Analytics.pref";

  public static boolean hasOptedOut(@NonNull Context context, String userId) {
    SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    // A null user id, or a user with no stored key, reads as not opted out.
    return userId != null && pref.getBoolean(userId, false);
  }

  public static void setOptedOut(@NonNull Context context, @NonNull String userId, boolean optedOut) {
    SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
    if (optedOut) {
      editor.putBoolean(userId, true);
    } else {
      // Opting back in removes the key rather than storing false; hasOptedOut reads both the same
      // way.
      editor.remove(userId);
    }
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    editor.apply();
  }
}
