/*
 * Builds cache keys of the form prefix, API name and current UTC timestamp, joined by underscores,
 * so two keys for the same API differ only when generated in different seconds.
 */
package com.valrenex.tokknox.robospice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class CacheKeyUtils {

    private CacheKeyUtils() {
    }

    private static final String PREFIX = "Api";

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);

    static {
        // UTC keeps keys independent of the device's time zone.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static String getCacheKeyPrefix() {
        return PREFIX;
    }

    public static String generateFromCurrentTime(final String apiName) {
        if (apiName == null) {
            throw new IllegalArgumentException("Must supply the name of the API");
        }

        // For apiName "users" this yields "Api_users_" followed by a yyyyMMdd'T'HHmmss stamp.
        return String.format("%s_%s_%s", PREFIX, apiName, DATE_FORMAT.format(new Date()));
    }

}
