/*
 * Introductory screen that, once an organization search returns RESULT_OK, forwards the user to
 * AwaitingOrgApprovalActivity and hands on the home activity class name it received. The name is
 * read from the intent on first creation or from the saved bundle after recreation, and saved
 * again only when non-null.
 */
package com.valrenex.tokknox.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

/**
 * This activity shows the introduction of the app.
 * The intent extra field INTENT_KEY_HOME_ACTIVITY_CLASS_NAME shows the full class name of the
 * apps activity to redirect to after running through this activity. If this extra field is not set,
 * the app will just stay in the foreground.
 */
public class WelcomeActivity extends TokKnoxActivity {
    public static final String INTENT_KEY_HOME_ACTIVITY_CLASS_NAME = "com.valrenex.tokknox.registration.WelcomeActivity.homeActivityClassName";
    private static final int ACTIVITY_REQ_CODE_SEARCH_ORGS = 0;

    private String homeActivityClassName;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_welcome);

        final TextView instruction2 = (TextView) this.findViewById(R.id.instruction2);
        // LinkMovementMethod makes the links in this text clickable.
        instruction2.setMovementMethod(LinkMovementMethod.getInstance());

        this.homeActivityClassName = (savedInstanceState == null) ? this.getIntent().getStringExtra(INTENT_KEY_HOME_ACTIVITY_CLASS_NAME)
                : savedInstanceState.getString(INTENT_KEY_HOME_ACTIVITY_CLASS_NAME);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.homeActivityClassName != null) {
            outState.putString(INTENT_KEY_HOME_ACTIVITY_CLASS_NAME, this.homeActivityClassName);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen stays
        // in place.
        this.moveTaskToBack(true);
    }

    public void onNextButtonClicked(final View v) {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQ_CODE_SEARCH_ORGS:
                // If organization selected, redirect to AwaitingOrgApprovalActivity
                switch (resultCode) {
                    case RESULT_OK:
                        final Intent intent = new Intent(this, AwaitingOrgApprovalActivity.class);

                        // Without a home class name no extras are added, and
                        // AwaitingOrgApprovalActivity simply finishes on exit. With one, CLEAR_TOP
                        // | SINGLE_TOP lets an existing home instance in the task be brought back,
                        // with activities above it cleared, rather than a second copy being
                        // started.
                        if (this.homeActivityClassName != null) {
                            intent.putExtra(AwaitingOrgApprovalActivity.INTENT_KEY_NEXT_ACTIVITY_ON_EXIT, this.homeActivityClassName);
                            intent.putExtra(AwaitingOrgApprovalActivity.INTENT_KEY_NEXT_ACTIVITY_INTENT_FLAGS, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }

                        this.startActivity(intent);
                        // Finishing here removes the welcome screen from the back stack, so
                        // leaving the approval screen does not return to it.
                        this.finish();
                        break;
                    case RESULT_CANCELED:
                        // Do nothing
                        break;
                }
                break;
            // Request codes this activity does not handle go to the default handling.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
