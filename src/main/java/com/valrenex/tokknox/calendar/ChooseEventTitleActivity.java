/*
 * Shows the event-title chooser layout under an app bar and returns the chosen title to the
 * activity that started it.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class ChooseEventTitleActivity extends TokKnoxActivity implements ChooseEventTitleFragment.OnTitleChosenListener {

    public static final String EXTRA_TITLE = "ChooseEventTitle.title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_event_title);
        setUpAppBar(R.id.appBar);
    }

    @Override
    public void onTitleChosen(ChooseEventTitleFragment fragment, String title) {
        // A non-null title is returned under EXTRA_TITLE with RESULT_OK. Null is reported as
        // RESULT_CANCELED with no data.
        if (title != null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TITLE, title));
        }
        else {
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }
}
