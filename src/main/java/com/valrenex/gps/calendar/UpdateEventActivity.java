/*
 * Hosts an update-event fragment for one event and decides, from the action the fragment reports,
 * whether to finish at once or first offer to send an alert about the change. On first creation
 * onCreate builds the fragment from the event ID and a default color in the launching intent; on
 * re-creation it restores the pending alert message instead. When the fragment asks for an alert,
 * the message is kept in a field and a confirmation dialog is shown. A positive answer opens an
 * alert-compose screen for a result, and both its return and a negative answer finish with
 * RESULT_OK.
 */
package com.valrenex.gps.calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.calendar.NewEventDetailsFragment;
import com.valrenex.tokknox.calendar.UpdateEventFragment;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

public class UpdateEventActivity extends TokKnoxActivity
        implements NewEventDetailsFragment.OnActionListener, ChooseColorDialog.OnColorSelectedListener,
        AlertDialogFragment.OnClickListener {

    /**
     * Extra read in onCreate and handed to the fragment; 0 is used when the launcher leaves it
     * out.
     */
    public static final String INTENT_KEY_DEFAULT_EVENT_COLOR = "IntentKey.defaultEventColor";

    /**
     * Key under which newAlertMsg survives re-creation between the dialog appearing and the user
     * answering it.
     */
    private static final String STATE_KEY_NEW_ALERT_MSG = "StateKey.newAlertMsg";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";
    private static final String TAG = "UpdateEventActivity";

    /**
     * Request code for the compose-alert screen; onActivityResult matches on this code alone.
     */
    private static final int REQ_CODE_SEND_ALERT = 1;

    /**
     * Message supplied by the fragment with ACTION_SEND_EVENT_UPDATE_ALERT; null until then, and
     * forwarded to the compose screen only when not blank.
     */
    private String newAlertMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On re-creation the fragment manager restores the content fragment itself, so adding it
        // again here would put a second copy under the same tag.
        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            // The activity cannot work without an event ID, so it fails at once rather than
            // showing an empty editor.
            if (eventId == null) {
                throw new IllegalArgumentException("Missing event ID in intent");
            }

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            GpsUpdateEventFragment.newInstance(eventId, getIntent().getIntExtra(INTENT_KEY_DEFAULT_EVENT_COLOR, 0)),
                            FRAGMENT_TAG_CONTENT)
                    .commit();
        } else {
            newAlertMsg = savedInstanceState.getString(STATE_KEY_NEW_ALERT_MSG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null message is stored; on restore, a missing key gives null again.
        if(newAlertMsg != null) {
            outState.putString(STATE_KEY_NEW_ALERT_MSG, newAlertMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so leaving the compose screen in any way, including
        // cancelling, finishes this activity with RESULT_OK.
        if (REQ_CODE_SEND_ALERT == requestCode) {
            // Alert sent and we're done with this activity.
            setResult(RESULT_OK);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAction(NewEventDetailsFragment fragment, int action, Object data) {
        switch (action) {
            // ACTION_COMPLETE means the event was saved and no alert is wanted.
            case NewEventDetailsFragment.ACTION_COMPLETE:
                // Event updated
                setResult(RESULT_OK);
                finish();
                break;
            case UpdateEventFragment.ACTION_SEND_EVENT_UPDATE_ALERT:
                // Event updated and an alert about the change is requested
                newAlertMsg = (String)data;
                // onClick recognizes this dialog by its title resource, so the title must stay
                // unique among dialogs shown here.
                AlertDialogFragment sendAlertDlg = AlertDialogFragment.newInstance(R.string.dialog_send_event_update_alert_title,
                        R.string.dialog_send_event_update_alert_message,
                        R.string.button_send,
                        -1,
                        R.string.dialog_send_event_update_alert_negative_button);
                sendAlertDlg.show(getSupportFragmentManager(), "sendAlertDialog");
                break;
            default:
                TokKnoxLog.e(TAG, "Unknown action ID of %d", action);
                break;
        }
    }

    @Override
    public void onColorSelected(ChooseColorDialog dialog, int color) {
        // Looks the fragment up by the tag set in onCreate and hands it the chosen color.
        GpsUpdateEventFragment fragment = (GpsUpdateEventFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
        fragment.setColor(color);
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Dialogs are told apart by title resource ID; clicks from any other dialog are ignored.
        if (R.string.dialog_send_event_update_alert_title == fragment.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The event ID is read back from the fragment rather than the intent, which still
                // works after re-creation.
                String eventId = ((GpsUpdateEventFragment)getSupportFragmentManager()
                        .findFragmentByTag(FRAGMENT_TAG_CONTENT))
                        .getEventId();
                // The compose activity class is named in a string resource and resolved at run
                // time.
                Intent i = ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_alerts_compose_alert_activity_class)
                                .putExtra("Extras.relatedEventId", eventId)
                                .putExtra("Extras.newAlertSubject", getString(R.string.preset_alert_subject_change_notice));
                if(StringUtils.isNotBlank(newAlertMsg)) {
                    i.putExtra("Extras.newAlertMessage", newAlertMsg);
                }
                startActivityForResult(i, REQ_CODE_SEND_ALERT);
            } else {
                // Any button other than positive skips the alert; the event is already saved, so
                // the result is still RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
