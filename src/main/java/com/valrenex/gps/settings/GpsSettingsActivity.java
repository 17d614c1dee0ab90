package com.valrenex.gps.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.valrenex.gps.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.settings.AccountActivity;

/**
 * The settings screen of the dashboard's Settings module: hosts GpsSettingsFragment and opens the
 * screens behind the account, change password and manage team preferences. It answers RESULT_OK
 * once the account was updated, so the caller can refresh what shows the user.
 */
public class GpsSettingsActivity extends TokKnoxActivity implements Preference.OnPreferenceClickListener {
    private static final int REQ_ACCOUNT = 1;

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
        boolean handled = true;

        final String key = preference.getKey();
        if ("pref_key_account".equals(key)) {
            startActivityForResult(new Intent(this, AccountActivity.class), REQ_ACCOUNT);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQ_ACCOUNT == requestCode) {
            if (RESULT_OK == resultCode) {
                setResult(RESULT_OK);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
