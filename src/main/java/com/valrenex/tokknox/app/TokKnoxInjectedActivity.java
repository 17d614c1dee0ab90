/*
 * Base activity with RoboGuice injection. It handles the Up button and gives subclasses short
 * calls into AnalyticsHelper and AppBarHelper.
 */
package com.valrenex.tokknox.app;

import android.support.annotation.IdRes;
import android.view.MenuItem;

import com.valrenex.tokknox.analytics.AnalyticsHelper;

import roboguice.activity.RoboActionBarActivity;

public class TokKnoxInjectedActivity extends RoboActionBarActivity {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The app-bar Up arrow arrives as android.R.id.home. It is consumed here and routed through
    // NavigationHelper, while every other item goes to the superclass.
    if (android.R.id.home == item.getItemId()) {
      NavigationHelper.handleUpNavigation(this);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  protected void recordScreenView(String screenName, String context) {
    AnalyticsHelper.recordScreenView(this, screenName, context);
  }

  protected void recordAnalyticsEvent(String category, String action, String label) {
    AnalyticsHelper.recordEvent(this, category, action, label);
  }

  /**
   * Call this after the content view is set, so the toolbar view can be found by id.
   */
  protected void setUpAppBar(@IdRes int appBarRes) {
    AppBarHelper.setUpAppBar(this, appBarRes);
  }
}
