/*
 * Turns a class name stored in a string resource into an explicit intent, so the configuration,
 * not the code, sets which activity opens.
 */
package com.valrenex.tokknox.app;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Builds intents for activities whose class names come from the app's configuration strings.
 */
public class ActivityLauncher {

    /**
     * Returns null when the configured class cannot be loaded, after logging; callers must handle
     * null.
     */
    @Nullable
    public static Intent createActivityIntentFromResourceString(Context context, @StringRes int resId) {
        final String clazzName = context.getString(resId);
        try {
            // The resource must hold a fully qualified class name, with its package; a simple
            // class name would not load and would end in the null branch.
            return new Intent(context, Class.forName(clazzName));
        }
        catch (ClassNotFoundException e) {
            TokKnoxLog.e("ActivityLauncher", "Class %s specified in config not found!", clazzName);
            return null;
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private ActivityLauncher() {}
}
