/*
 * Shows the settings preferences and routes their clicks to other screens. onPreferenceClick picks
 * a screen by preference key. The account and admin sign-in screens are opened for a result.
 * onActivityResult then either passes an account update back to this activity's caller or, after a
 * successful sign-in, opens team management for the current session's organisation. The change
 * password screen is opened without waiting for a result.
 */
package com.valrenex.gps.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.valrenex.gps.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.login.admin.AdminSignInActivity;
import com.valrenex.tokknox.settings.AccountActivity;
import com.valrenex.tokknox.settings.ManageTeamActivity;
import com.valrenex.tokknox.settings.password.ChangePasswordActivity;
import com.valrenex.tokknox.users.model.Session;

/**
 * The settings screen of the dashboard's Settings module: hosts GpsSettingsFragment and opens the
 * screens behind the account, change password and manage team preferences; managing the team
 * needs the team's admin signed in first. It answers RESULT_OK once the account was updated, so
 * the caller can refresh what shows the user.
 */
public class GpsSettingsActivity extends TokKnoxActivity implements Preference.OnPreferenceClickListener {
    /**
     * Request codes only need to differ from each other within this activity; onActivityResult
     * tells the two returns apart by them.
     */
    private static final int REQ_ACCOUNT = 1;
    private static final int REQ_ADMIN_SIGN_IN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // The preference fragment is a native one; on recreation its manager restores it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, new GpsSettingsFragment(), "ContentFrag")
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false for a key not listed below leaves the click to the preference's default
        // handling.
        boolean handled = true;

        final String key = preference.getKey();
        if ("pref_key_account".equals(key)) {
            startActivityForResult(new Intent(this, AccountActivity.class), REQ_ACCOUNT);
        } else if ("pref_key_change_password".equals(key)) {
            // Nothing comes back from this screen, so no request code is used.
            startActivity(new Intent(this, ChangePasswordActivity.class));
        } else if ("pref_key_manage_team".equals(key)) {
            startActivityForResult(new Intent(this, AdminSignInActivity.class), REQ_ADMIN_SIGN_IN);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_ACCOUNT == requestCode) {
            if (RESULT_OK == resultCode) {
                // A cancelled account screen sets nothing, so the caller keeps Android's default
                // cancelled result unless an earlier account update already set RESULT_OK.
                setResult(RESULT_OK);
            }
        } else if (REQ_ADMIN_SIGN_IN == requestCode) {
            // The admin of the current team is signed in.
            if (RESULT_OK == resultCode) {
                // The organisation id is read from the session when the sign-in screen returns,
                // not when it was opened.
                startActivity(new Intent(this, ManageTeamActivity.class)
                        .putExtra(ManageTeamActivity.EXTRA_ORG_ID, Session.getCurrent().getOrgId()));
            }
        } else {
            // Other request codes go to the base class unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
