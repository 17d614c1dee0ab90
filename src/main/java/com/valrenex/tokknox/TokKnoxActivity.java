/*
 * Base activity that routes the action bar's Up/Home item to NavigationHelper and passes all other
 * menu items to the superclass. It also gives subclasses short wrappers for recording analytics
 * screen views and events and for setting up the app bar from a view ID.
 */
package com.valrenex.tokknox;

import android.support.annotation.IdRes;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.app.AppBarHelper;
import com.valrenex.tokknox.app.NavigationHelper;

public class TokKnoxActivity extends ActionBarActivity
{
    /**
     * This method handles the "Up" or "Home" button to do correct navigation
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success;

        // Respond to the action bar's Up/Home button
        if (android.R.id.home == item.getItemId())
        {
            NavigationHelper.handleUpNavigation(this);
            // Returning true marks the Home item as consumed.
            success = true;
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    protected void recordScreenView(String screen, String module)
    {
        AnalyticsHelper.recordScreenView(this, screen, module);
    }

    protected void recordAnalyticsEvent(String category, String action, String label)
    {
        AnalyticsHelper.recordEvent(this, category, action, label);
    }

    protected void setUpAppBar(@IdRes int res)
    {
        AppBarHelper.setUpAppBar(this, res);
    }
}
