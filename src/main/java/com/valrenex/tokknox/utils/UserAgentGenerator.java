/*
 * Builds a user agent string "name/version (model; API level; brand)" from package and device data
 * and caches it for the rest of the process.
 */
package com.valrenex.tokknox.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.apache.commons.lang3.StringUtils;

public class UserAgentGenerator {

    private static String UserAgent;

    /**
     * synchronized together with the cached field, so concurrent first calls build the string once
     * and all return the same value.
     */
    public static synchronized String generate(Context context) {

        if (UserAgent != null)
            return UserAgent;

        String pkgName = context.getPackageName();
        String pkgVer = null;

        // Any failure reading package info is printed and leaves pkgVer null, which selects the
        // fallback version below.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            pkgVer = info.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(pkgName).append('/');

        // A missing or blank versionName yields "0.1.0".
        if(StringUtils.isNotBlank(pkgVer)) {
            sb.append(pkgVer);
        } else {
            sb.append("0.1.0");
        }

        sb.append(" (");

        if(StringUtils.isNotBlank(Build.MODEL)) {
            sb.append(Build.MODEL);
        } else {
            sb.append("unknown-model");
        }

        sb.append("; ").append("API ").append(Build.VERSION.SDK_INT).append("; ");

        // Uses the brand, then the manufacturer, then a fixed placeholder, so the part inside the
        // parentheses always has three fields.
        if(StringUtils.isNotBlank(Build.BRAND)) {
            sb.append(Build.BRAND);
        } else if(StringUtils.isNotBlank(Build.MANUFACTURER)) {
            sb.append(Build.MANUFACTURER);
        } else {
            sb.append("unknown-brand");
        }

        sb.append(')');

        UserAgent = sb.toString();

        return UserAgent;

    }

}
