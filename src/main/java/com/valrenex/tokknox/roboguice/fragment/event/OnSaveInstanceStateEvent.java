/*
 * Fragment save-state event carrying the bundle that observers write into; BaseSpiceApi observes
 * it and passes the bundle to its onSaveInstanceState hook.
 */
package com.valrenex.tokknox.roboguice.fragment.event;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class OnSaveInstanceStateEvent extends BaseFragmentEvent {
    private Bundle outState;

    public OnSaveInstanceStateEvent(@NonNull final Fragment fragment, final Bundle outState) {
        super(fragment);
        this.outState = outState;
    }

    public Bundle getOutState() {
        return outState;
    }
}
