/*
 * Common base for fragment lifecycle events, holding the fragment that raised the event for
 * observers to read.
 */
package com.valrenex.tokknox.roboguice.fragment.event;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public abstract class BaseFragmentEvent {
    private final Fragment fragment;

    protected BaseFragmentEvent(@NonNull final Fragment fragment) {
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
