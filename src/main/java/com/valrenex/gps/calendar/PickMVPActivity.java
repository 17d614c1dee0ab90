/*
 * Hosts PickMVPFragment under an app bar for the event whose ID arrives in the
 * "FragArgKeys.EventId" intent extra. When the fragment reports completion, the activity finishes
 * with RESULT_OK.
 */
package com.valrenex.gps.calendar;

import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class PickMVPActivity extends TokKnoxActivity implements PickMVPFragment.OnCompletionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_app_bar_activity);
		setUpAppBar(R.id.appBar);

		// The extra is checked only on first creation, because on recreation the fragment manager
		// restores the content fragment with its own arguments.
		if (savedInstanceState == null) {

			String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
			if (eventId == null) {
				throw new IllegalArgumentException("Missing event ID in intent");
			}

			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentContainer, PickMVPFragment.newInstance(eventId), "ContentFragment")
					.commit();
		}
	}

	@Override
	public void onCompletion(PickMVPFragment fragment) {

		setResult(RESULT_OK);
		finish();
	}
}
