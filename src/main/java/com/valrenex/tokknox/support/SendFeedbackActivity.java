/*
 * Shows a feedback screen whose instruction text embeds the configured support email address. Its
 * draft button opens an email app with a prefilled template from SupportEmailComposer, or shows an
 * error when no app can take the request.
 */
package com.valrenex.tokknox.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.utils.ProgressUtils;

public class SendFeedbackActivity extends TokKnoxActivity {

	private String supportEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_feedback);
		setUpAppBar(R.id.appBar);
		// Kept in a field so the draft button sends to the same address the instruction shows.
		supportEmail = getString(R.string.appconfig_support_email);
		((TextView) findViewById(R.id.instruction)).setText(String.format(
				getString(R.string.activity_send_feedback_instruction_format), supportEmail));
		// The screen view is recorded only on first creation; a recreated activity gets a saved
		// state and is not counted again.
		if (savedInstanceState == null) {
			recordScreenView("Support", "Settings");
		}
	}

	public void onDraftButtonClicked(View v) {
		Intent i = SupportEmailComposer.createComposeEmailIntent(this, supportEmail);

		// resolveActivity returns null when no installed app handles the intent, in which case
		// startActivity would throw.
		if (i.resolveActivity(getPackageManager()) != null) {
			startActivity(i);
		} else {
			ProgressUtils.showError(this, null, R.string.activity_send_feedback_email_app_absent);
		}
	}

}
