/*
 * Hosts a single AutoSavedStringsFragment under an app bar and returns the string the user picks
 * to the activity that started it. The caller passes layout, category, name and an optional title
 * through the EXTRA_* keys. onCreate checks these and adds the fragment only on first creation.
 * The fragment reports back through onSavedStringChosen, which sets the result under
 * EXTRA_CHOSEN_STRING and finishes.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valrenex.tokknox.R;
import com.valrenex.tokknox.TokKnoxActivity;

public class AutoSavedStringsActivity extends TokKnoxActivity
                                      implements AutoSavedStringsFragment.OnSavedStringChosenListener {

    public static final String EXTRA_ACTIVITY_TITLE_RES_ID = "Extras.activityTitleResId";
    public static final String EXTRA_LAYOUT_RES_ID = "Extras.layoutResId";
    public static final String EXTRA_DATA_CATEGORY = "Extras.dataCategory";
    public static final String EXTRA_DATA_NAME = "Extras.dataName";
    public static final String EXTRA_CHOSEN_STRING = "Extras.chosenString";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // This runs only on first creation. After a restart the fragment manager restores the
        // fragment, so the extras are not checked again and no second fragment is added.
        if (null == savedInstanceState) {
            int layoutResId    = getIntent().getIntExtra(EXTRA_LAYOUT_RES_ID, -1);
            String category    = getIntent().getStringExtra(EXTRA_DATA_CATEGORY);
            String name        = getIntent().getStringExtra(EXTRA_DATA_NAME);

            // -1 is the default when the extra is absent. A value of 0 passes this check, but
            // newInstance rejects any id that is not above zero.
            if (-1 == layoutResId) {
                throw new IllegalArgumentException("Missing layout resource ID from intent");
            }
            if (null == category) {
                throw new IllegalArgumentException("Missing data category from intent");
            }
            if (null == name) {
                throw new IllegalArgumentException("Missing data name ID from intent");
            }


            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.fragmentContainer,
                                               AutoSavedStringsFragment.newInstance(layoutResId, category, name),
                                               "ContentFragment")
                                       .commit();
        }

        // This is read on every creation, not only the first, so the title is applied again after
        // a restart. A missing or non-positive id leaves the default title.
        int titleResId = getIntent().getIntExtra(EXTRA_ACTIVITY_TITLE_RES_ID, -1);
        if (titleResId > 0) {
            setTitle(titleResId);
        }
    }

    @Override
    public void onSavedStringChosen(AutoSavedStringsFragment fragment, String data) {
        // data is null when the fragment's entry field was blank; RESULT_OK is still returned,
        // with a null extra.
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_CHOSEN_STRING, data));
        finish();
    }
}
