package com.valrenex.tokknox.settings;

import android.os.Bundle;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;

/**
 * An activity where user can decide whether to disable (opt-out from) analytics tracking or not.
 */
public class AnalyticsPreferenceActivity extends TokKnoxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On recreation the fragment manager restores the existing fragment, so adding another one
        // here would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new AnalyticsPreferenceFragment(), "ContentFrag").commit();
        }
    }
}
