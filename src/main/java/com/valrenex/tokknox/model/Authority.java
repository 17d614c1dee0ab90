package com.valrenex.tokknox.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrenex.tokknox.utils.TokKnoxLog;

public class Authority {

    private static final String TAG = "Authority";

    private String authority;

    /**
     * Construct an object to represent an authority of application. The root authority is read from the
     * application's metadata.
     *
     * @param context The Context object from which the authority of app is retrieved
     * @param componentName The specific component's authority which will be appended to the root authority to create a fully-qualified one.
     */
    public Authority(Context context, String componentName) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String rootAuthority = ai.metaData.getString("com.valrenex.tokknox.metadata.ContentProviderAuthority");
            // The result is "<root>.<componentName>"; for root "a.b" and component "messages" this
            // gives "a.b.messages".
            authority = String.format("%s.%s", rootAuthority, componentName);
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the authority stays null, so get() returns null rather than
            // throwing.
            TokKnoxLog.e(TAG, "Failed to lookup the application info, detail: %s", e);
        }
    }

    public String get() {
        return authority;
    }

}
