/*
 * Fragment creation event carrying the fragment and its saved-state bundle; BaseSpiceApi observes
 * it and forwards the fragment's context and bundle to its onCreate hook.
 */
package com.valrenex.tokknox.roboguice.fragment.event;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class OnCreateEvent extends BaseFragmentEvent {
    private Bundle savedInstanceState;

    public OnCreateEvent(@NonNull final Fragment fragment, final Bundle savedInstanceState) {
        super(fragment);
        this.savedInstanceState = savedInstanceState;
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }
}
