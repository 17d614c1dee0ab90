/*
 * Fragment start event carrying only the fragment; BaseSpiceApi uses it to start its SpiceManager.
 */
package com.valrenex.tokknox.roboguice.fragment.event;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class OnStartEvent extends BaseFragmentEvent {
    public OnStartEvent(@NonNull final Fragment fragment) {
        super(fragment);
    }
}
