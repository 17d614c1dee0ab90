/*
 * Hosts PlayerRatingsFragment for the event ID given in the intent and reacts to it. When the
 * fragment reports completion, the activity returns RESULT_OK and closes. A positive click on the
 * share dialog is forwarded to the fragment's share method.
 */
package com.valrenex.gps.calendar.playerstats;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.ui.AlertDialogFragment;

public class PlayerRatingsActivity extends TokKnoxActivity implements PlayerRatingsFragment.OnCompletionListener, AlertDialogFragment.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // Only on first creation; after recreation the fragment manager restores the fragment
        // under the same tag.
        if (savedInstanceState == null) {
            String eventId = getIntent().getStringExtra("FragArgKeys.EventId");
            if (eventId == null) {
                throw new IllegalArgumentException("Missing event ID in intent");
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, PlayerRatingsFragment.newInstance(eventId), "ContentFragment")
                    .commit();
        }
    }

    @Override
    public void onCompletion(PlayerRatingsFragment fragment) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(AlertDialogFragment fragment, int which) {
        // Dialogs are told apart by their title resource, so clicks from any other dialog, or on
        // any other button, are ignored.
        int titleResId = fragment.getTitleResId();
        if (R.string.fragment_player_rating_share_dialog_title == titleResId && Dialog.BUTTON_POSITIVE == which) {
            // Relies on the "ContentFragment" tag used in onCreate.
            PlayerRatingsFragment contentFrag = (PlayerRatingsFragment) getSupportFragmentManager().findFragmentByTag("ContentFragment");
            contentFrag.share();
        }
    }
}
