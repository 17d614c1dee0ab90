package com.valrenex.firsttouch.calendar.utils;

import android.support.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to sanitise calendar and event ids.
 *
 */
public class Sanitizer {

    private static final String PGN_ID_SUFFIX = "@pgnapps";

    private Sanitizer() {

    }

    /**
     * If the id ends with "@pgnapps", strip off the suffix.
     * @param id        {@link String} encoded calendar or event id
     * @return          {@link String} id without suffix
     */
    @NonNull
    public static String removeIdSuffix(@NonNull String id) {
        // Only a trailing suffix is removed, and just once; an id such as "x@pgnapps@pgnapps"
        // keeps one suffix, and ids without it come back unchanged.
        return StringUtils.endsWith(id, PGN_ID_SUFFIX) ? id.substring(0, id.length() - PGN_ID_SUFFIX.length()) : id;
    }
}
