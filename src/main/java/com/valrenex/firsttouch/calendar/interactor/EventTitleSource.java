/*
 * Declares a store of event titles that can be listed and added to.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.support.annotation.NonNull;

import java.util.List;

public interface EventTitleSource {

    @NonNull
    List<String> getSavedTitles();

    void saveTitle(@NonNull String title);
}
