/*
 * Shows a waiting screen and, when the user moves on by Next or Back, launches the activity named
 * by a class-name extra with optional intent flags, then finishes itself. The target name and
 * flags come from the launching intent on first creation and from the saved bundle after
 * recreation, stored under the same keys as the extras.
 */
package com.valrenex.tokknox.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class AwaitingOrgApprovalActivity extends TokKnoxActivity {
    public static final String INTENT_KEY_NEXT_ACTIVITY_ON_EXIT = "com.valrenex.tokknox.registration.AwaitingOrgApprovalActivity.nextActivityOnExit";
    public static final String INTENT_KEY_NEXT_ACTIVITY_INTENT_FLAGS = "com.valrenex.tokknox.registration.AwaitingOrgApprovalActivity.nextActivityIntentFlags";

    private static final String TAG = "AwaitingOrgApproval";

    private String activityClassNameOnExit;
    private int activityOnExitIntentFlags;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_awaiting_org_approval);

        // A null bundle means a fresh start, so the values come from the intent; a missing flags
        // extra reads as 0, meaning no flags.
        if (savedInstanceState == null) {
            this.activityClassNameOnExit = this.getIntent().getStringExtra(INTENT_KEY_NEXT_ACTIVITY_ON_EXIT);
            this.activityOnExitIntentFlags = this.getIntent().getIntExtra(INTENT_KEY_NEXT_ACTIVITY_INTENT_FLAGS, 0);
        } else {
            this.activityClassNameOnExit = savedInstanceState.getString(INTENT_KEY_NEXT_ACTIVITY_ON_EXIT);
            this.activityOnExitIntentFlags = savedInstanceState.getInt(INTENT_KEY_NEXT_ACTIVITY_INTENT_FLAGS);
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as Next: launch the target if one is set, then finish, which is
        // why the view argument may be null.
        this.onNextButtonClicked(null);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The name is only written when set; a later read of the missing key gives null, which
        // onNextButtonClicked treats as no target.
        if (this.activityClassNameOnExit != null) {
            outState.putString(INTENT_KEY_NEXT_ACTIVITY_ON_EXIT, this.activityClassNameOnExit);
        }
        outState.putInt(INTENT_KEY_NEXT_ACTIVITY_INTENT_FLAGS, this.activityOnExitIntentFlags);
    }

    public void onNextButtonClicked(final View v) {
        if (this.activityClassNameOnExit != null) {
            // The class is resolved by name at runtime; if it cannot be found, only an error is
            // logged and the activity still finishes.
            try {
                final Intent i = new Intent(this, Class.forName(this.activityClassNameOnExit));

                // setFlags replaces all flags, so it is skipped for 0; WelcomeActivity passes
                // CLEAR_TOP | SINGLE_TOP here.
                if (this.activityOnExitIntentFlags != 0) {
                    i.setFlags(this.activityOnExitIntentFlags);
                }

                this.startActivity(i);
            } catch (final ClassNotFoundException e) {
                TokKnoxLog.e(TAG, "Cannot find the next activity class!");
            }
        }

        this.finish();
    }
}
