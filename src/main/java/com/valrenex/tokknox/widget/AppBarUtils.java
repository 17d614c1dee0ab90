/*
 * Finds the Toolbar by id inside the given layout, installs it as the activity's support action
 * bar and turns on the Up button.
 */
package com.valrenex.tokknox.widget;

import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class AppBarUtils {

    public static void setUpAppBar(@NonNull ActionBarActivity activity, @NonNull View layout, int appBarResId) {
        Toolbar appBar = (Toolbar) layout.findViewById(appBarResId);
        activity.setSupportActionBar(appBar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
