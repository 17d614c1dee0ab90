/*
 * Hosts a CreatePollFragment for the group named in the intent, returns the created poll message
 * to the caller as the activity result, and on back asks for confirmation before discarding
 * unsaved edits.
 */
package com.valrenex.gps.messaging;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.ui.AlertDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class CreatePollActivity extends TokKnoxActivity implements BaseCreatePollFragment.Listener, AlertDialogFragment.OnClickListener {

    //-----------------------------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------------------------

    public static final String EXTRA_KEY_GROUP_ID = "IntentKey.groupId";
    public static final String RESULT_KEY_POLL_MESSAGE = "ResultKey.pollMsg";

    //-----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // A missing or blank group ID is rejected at once.
        String groupId = getIntent().getStringExtra(EXTRA_KEY_GROUP_ID);

        if (StringUtils.isBlank(groupId)) {
            throw new IllegalArgumentException("Missing extras EXTRA_KEY_GROUP_ID in intent");
        }

        // The fragment is added only on first creation; after re-creation the restored one is
        // reused, still under the "Content" tag that onBackPressed looks up.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, CreatePollFragment.newInstance(groupId), "Content")
                    .commit();
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    // Listener Implementations
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public void onPollCreated(@NonNull BaseCreatePollFragment fragment, @NonNull Message pollMessage) {
        // The caller reads the poll message from RESULT_KEY_POLL_MESSAGE.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY_POLL_MESSAGE, pollMessage));
        finish();
    }

    @Override
    public void onBackPressed() {
        final FragmentManager mgr = getSupportFragmentManager();
        BaseCreatePollFragment contentFrag = (BaseCreatePollFragment) mgr.findFragmentByTag("Content");

        // With edits present, back shows a discard dialog instead of leaving; its answer arrives
        // in onClick.
        if (contentFrag.hasEdits()) {
            AlertDialogFragment.newInstance(R.string.dialog_discard_changes_title, R.string.dialog_discard_changes_message,
                    R.string.action_discard, -1, android.R.string.cancel)
                    .show(getSupportFragmentManager(), "DiscardDialog");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Only the positive button of the discard dialog finishes, with no result set; other
        // buttons keep the activity open.
        if (R.string.dialog_discard_changes_title == fragment.getTitleResId()) {
            if (DialogInterface.BUTTON_POSITIVE == which) {
                finish();
            }
        }
    }
}
