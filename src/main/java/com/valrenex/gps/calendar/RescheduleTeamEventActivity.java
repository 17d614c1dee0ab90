/*
 * Hosts the reschedule/cancel fragment for the event ID passed in the intent, and finishes with
 * RESULT_OK once that work ends. When the fragment reports a team calendar event, the activity
 * first asks whether to send an alert. If the user agrees, it opens the alert compose screen with
 * the event ID and a preset subject, then finishes when that screen returns, whatever its result.
 * The event ID is kept in saved state so the dialog's click still has it after the activity is
 * recreated.
 */
package com.valrenex.gps.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.ui.AlertDialogFragment;

public class RescheduleTeamEventActivity extends TokKnoxActivity implements
		RescheduleTeamEventFragment.OnCompletionListener, AlertDialogFragment.OnClickListener {

	/**
	 * Holds the event ID between onSendAlert and the dialog's positive click, which may come after
	 * recreation.
	 */
	private static final String STATE_KEY_ALERT_EVENT_ID = "StateKey.alertEventId";
	private static final int REQ_CODE_SEND_ALERT = 1;
	private static final String FRAGMENT_TAG = "ContentFragment";
	private String alertEventId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_app_bar_activity);
		setUpAppBar(R.id.appBar);

		// On recreation the fragment manager restores the fragment under FRAGMENT_TAG, so it is
		// only added on a fresh start.
		if (null == savedInstanceState) {

			String eventId = getIntent().getStringExtra(
					"FragArgKeys.EventId");
			if (null == eventId) {
				throw new IllegalArgumentException(
						"Missing event ID in intent");
			}

			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragmentContainer,
							RescheduleTeamEventFragment.newInstance(eventId),
							FRAGMENT_TAG).commit();
			
		} else {
			alertEventId = savedInstanceState.getString(STATE_KEY_ALERT_EVENT_ID);
		}
	}

	@Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        if(alertEventId!=null) {
        	outState.putString(STATE_KEY_ALERT_EVENT_ID, alertEventId);
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The compose screen's result code is ignored on purpose, so cancelling the alert still
		// completes the reschedule.
		if (REQ_CODE_SEND_ALERT == requestCode) {
			// Complete the activity regardless result code
			onCompletion();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCompletion(RescheduleTeamEventFragment fragment) {
		onCompletion();
	}

	@Override
	public void onSendAlert(RescheduleTeamEventFragment fragment,
			String eventId) {
		alertEventId = eventId;

		AlertDialogFragment sendAlertDlg = AlertDialogFragment
				.newInstance(
						R.string.dialog_send_event_update_alert_title,
						R.string.dialog_send_event_update_alert_message,
						R.string.button_send, -1,
						R.string.dialog_send_event_update_alert_negative_button);
		sendAlertDlg.show(getSupportFragmentManager(), "sendAlertDialog");
	}
	
	@Override
	public void onClick(AlertDialogFragment fragment, int which) {
		// The activity is the click listener for any AlertDialogFragment, so the dialog is told
		// apart by its title resource; clicks from other dialogs are ignored.
		if (R.string.dialog_send_event_update_alert_title == fragment
				.getTitleResId()) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// A moved event is announced as a change of schedule, a cancelled one as cancelled.
				RescheduleTeamEventFragment frag = (RescheduleTeamEventFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
				// The compose activity class is read from a string resource, and the extras link
				// the new alert to the edited event.
				Intent i = ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_alerts_compose_alert_activity_class).putExtra(
						"Extras.relatedEventId", alertEventId).putExtra("Extras.newAlertSubject", getString(frag.isRescheduled()
								? R.string.preset_alert_subject_change_notice : R.string.preset_alert_subject_cancellation));
						
				startActivityForResult(i, REQ_CODE_SEND_ALERT);
			} else {
				// Any other button finishes without sending an alert.
				onCompletion();
			}
		}
	}

	/**
	 * Every path ends here with RESULT_OK, including when the user declines the alert.
	 */
	private void onCompletion() {
		setResult(RESULT_OK);
		finish();
	}
}
