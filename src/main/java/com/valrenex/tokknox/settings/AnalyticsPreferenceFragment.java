/*
 * Shows a switch that opts the current user out of analytics. The choice is stored per user ID
 * through AnalyticsPreference.
 */
package com.valrenex.tokknox.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.valrenex.tokknox.analytics.AnalyticsPreference;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Session;

/**
 * A fragment for displaying user preference of analytics feature.
 */
public class AnalyticsPreferenceFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_analytics_preference, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SwitchCompat disableSwitch = (SwitchCompat) view.findViewById(R.id.disableAnalyticsSwitch);
        // The stored value is read only on fresh creation; after recreation the switch keeps its
        // restored checked state.
        if (savedInstanceState == null) {
            disableSwitch.setChecked(AnalyticsPreference.hasOptedOut(getActivity(), Session.getCurrent().getUserId()));
        }
        // The listener is attached after the initial setChecked, so loading the stored value does
        // not write it back. Each toggle saves immediately, and checked means opted out.
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AnalyticsPreference.setOptedOut(getActivity(), Session.getCurrent().getUserId(), isChecked);
            }
        });
    }
}
