/*
 * Hosts a ManageTeamFragment for one organization, whose ID must be passed as an intent extra. The
 * activity is the fragment's listener while started, and on either success callback it sets a
 * result code for the caller and closes. The listener is attached in onStart and cleared in
 * onStop, so the fragment reports only to a visible, current activity.
 */
package com.valrenex.tokknox.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.TokKnoxInjectedActivity;
import com.valrenex.tokknox.coreui.R;

import org.apache.commons.lang3.StringUtils;

public class ManageTeamActivity extends TokKnoxInjectedActivity implements ManageTeamFragment.Listener {
    private static final String FRAGMENT_TAG = "ContentFrag";
    public static final String EXTRA_ORG_ID = "Extras.orgId";
    /**
     * RESULT_FIRST_USER is the first code free for app use, so partial success stays distinct from
     * RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_PARTIAL_SUCCESS = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // After recreation the fragment manager restores the fragment itself, and onStart
        // re-attaches the listener.
        if (savedInstanceState == null) {
            String orgId = getIntent().getStringExtra(EXTRA_ORG_ID);
            if (StringUtils.isBlank(orgId)) {
                // A blank or missing ID fails fast, since the fragment cannot run without one.
                throw new UnsupportedOperationException("Missing org ID in intent");
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, ManageTeamFragment.newInstance(orgId).setListener(this), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ManageTeamFragment frag = (ManageTeamFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (frag != null) {
            frag.setListener(this);
        }
    }

    @Override
    protected void onStop() {
        // Detached before super.onStop so the fragment never calls back into a stopped activity.
        ManageTeamFragment frag = (ManageTeamFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (frag != null) {
            frag.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onUpdateSucceeded(@NonNull ManageTeamFragment fragment) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onUpdatePartiallySucceeded(@NonNull ManageTeamFragment fragment) {
        setResult(RESULT_PARTIAL_SUCCESS);
        finish();
    }
}
