/*
 * Installs the Toolbar with the given id as the activity's support action bar and turns on its Up
 * button.
 */
package com.valrenex.tokknox.app;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class AppBarHelper {

  public static void setUpAppBar(@NonNull AppCompatActivity activity, @IdRes int appBarRes) {
    // The view found under appBarRes must be a Toolbar, or the cast throws ClassCastException.
    activity.setSupportActionBar((Toolbar) activity.findViewById(appBarRes));

    ActionBar actionBar = activity.getSupportActionBar();
    // getSupportActionBar can return null, and then the Up button is simply left off.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }
}
