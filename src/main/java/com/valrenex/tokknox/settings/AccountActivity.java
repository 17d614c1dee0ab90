/*
 * Hosts the account fragment inside an app-bar layout and closes with RESULT_OK once the fragment
 * reports a change through OnAccountUpdatedListener. The fragment class name comes from a string
 * resource and is instantiated reflectively through its no-argument constructor; an empty name
 * falls back to AccountFragment.
 */
package com.valrenex.tokknox.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity starting point for the view and edit account fragment.
 *
 * This activity is called when a user wants to view the account
 */
public class AccountActivity extends TokKnoxActivity implements OnAccountUpdatedListener {
    private static final String TAG = "AccountActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // Runs only on first creation; after recreation the fragment manager restores the tagged
        // fragment itself, so replacing again would build a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, createFragmentByReflection(), "ContentFragment")
                    .commit();
        }

    }

    @Override
    public void onAccountUpdated() {
        // The result must be set before finish so the calling activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private Fragment createFragmentByReflection() {
        String className = getString(R.string.appconfig_account_fragment_class);

        if (TextUtils.isEmpty(className)) {
            TokKnoxLog.i(TAG, "Not specifying account fragment class, default is used.");
            return new AccountFragment();
        } else {
            Fragment f = null;
            try {
                // Passing null arrays selects the public no-argument constructor, so a configured
                // class must declare one.
                f = (Fragment) Class.forName(className)
                        .getConstructor((Class[]) null)
                        .newInstance((Object[]) null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                TokKnoxLog.e(TAG,
                        "Class %s specified in config \"appconfig_account_fragment_class\" not found!",
                        className
                );
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }

            // When any of the caught exceptions is thrown, f keeps its initial null and that value
            // is returned.
            return f;
        }
    }
}
