/*
 * Fragment stop event carrying only the fragment; BaseSpiceApi uses it to stop a running
 * SpiceManager.
 */
package com.valrenex.tokknox.roboguice.fragment.event;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class OnStopEvent extends BaseFragmentEvent {
    public OnStopEvent(@NonNull final Fragment fragment) {
        super(fragment);
    }
}
