/*
 * Hosts the screen for composing an alert. On first creation it reads the alert group ID from the
 * current session and the related event ID and subject from the launching intent, then puts a
 * NewAlertFragment built from them into the container. When the fragment reports a sent alert, the
 * activity returns RESULT_OK and closes.
 */
package com.valrenex.gps.alerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.valrenex.gps.library.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.ui.SimpleErrorDialog;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends Alert Messages to the group.
 */
public class NewAlertActivity extends TokKnoxActivity implements NewAlertFragment.OnAlertSentListener,
        SimpleErrorDialog.DismissalListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On recreation the fragment manager restores the "newAlert" fragment it already holds, so
        // a new one is built only on first creation.
        if (savedInstanceState == null)
        {
            Intent i = getIntent();
            String alertGroupId = Session.getCurrent().getAlertGroupId();

            // StringUtils.isBlank is true for null, empty or whitespace-only IDs, so each of these
            // aborts creation before any fragment is added.
            if (StringUtils.isBlank(alertGroupId))
            {
                // Should never occur
                throw new IllegalArgumentException("Missing alert group ID in organization with ID " + Session.getCurrent().getOrgId());
            }

            // Either extra may be absent; getStringExtra then yields null, which goes to
            // newInstance as is.
            String eventId = i.getStringExtra("Extras.relatedEventId");
            String newAlertSubject = i.getStringExtra("Extras.newAlertSubject");

            FragmentManager fragMgr = getSupportFragmentManager();
            FragmentTransaction fragTx = fragMgr.beginTransaction();
            fragTx.replace(R.id.fragmentContainer,
                    NewAlertFragment.newInstance(alertGroupId, eventId, newAlertSubject),
                    "newAlert")
                    .commit();
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Listeners
    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onAlertSent(NewAlertFragment fragment)
    {
        // The caller that started this activity for a result can tell from RESULT_OK that an alert
        // went out.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Dismissing an error dialog leaves the activity and its fragment unchanged.
     */
    @Override
    public void onDismiss(DialogFragment fragment)
    {

    }
}
