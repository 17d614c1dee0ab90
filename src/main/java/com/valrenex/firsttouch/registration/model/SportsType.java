package com.valrenex.firsttouch.registration.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.registration.R;

/**
 * Maps a sports type chosen from R.array.sports_type, whose entries are display names, to the
 * value stored in an organization's data (orgData.sportsType), e.g. "soccer". The model values
 * are in R.array.sports_type_values, in the same order as the display names.
 */
public final class SportsType {

    /**
     * Sent when no sports type is selected; the server-side templates know it as the generic
     * sport.
     */
    private static final String GENERIC = "generic";

    private SportsType() {
    }

    /**
     * Returns the model value for a position in R.array.sports_type. A position outside the array,
     * such as -1 for no selection, gives the generic type.
     */
    @NonNull
    public static String getModelValue(@NonNull Context context, int sportsType) {
        String[] values = context.getResources().getStringArray(R.array.sports_type_values);
        return (sportsType >= 0 && sportsType < values.length) ? values[sportsType] : GENERIC;
    }
}
