/*
 * Shows one alert at a time from the list the base activity provides, with app-bar actions to step
 * back and forward and to open message info. curPos is the index into that list. Navigation
 * changes it before fetching the alert, and showAlert then swaps in a new ViewAlertFragment and
 * rebuilds the menu so the actions match the new position. Lifecycle callbacks are passed on to
 * the injected attachments source when it implements ActivityLifeCycleListener, and curPos is
 * carried across recreation through the saved state.
 */
package com.valrenex.firsttouch.alerts;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.inject.Inject;
import com.valrenex.firsttouch.alerts.display.ViewAlertFragment;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.config.AppFeatureQuerier;
import com.valrenex.tokknox.messaging.IntentBuilder;
import com.valrenex.tokknox.storage.model.AttachmentsSource;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class ViewAlertsActivity extends BaseViewAlertsActivity {

    /**
     * Bundle key under which curPos is saved, so the menu reflects the same position after the
     * activity is recreated.
     */
    private static final String STATE_KEY_CUR_POS = "StateKey.curPos";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    @Inject
    private AttachmentsSource attachmentsSource;

    @Inject
    private AppFeatureQuerier featureQuerier;

    /**
     * Index of the alert on screen. It starts at 0, moves one step per back or forward action, and
     * is read back from saved state on recreation.
     */
    private int curPos;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_activity_view_alerts);
        setUpAppBar(R.id.appBar);
        findViewById(R.id.appBar).setBackgroundColor(Color.TRANSPARENT);

        // The status bar colour can only be set from Lollipop on. From M the theme-aware getColor
        // overload is used, and the older overload below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.setStatusBarColor(getResources().getColor(R.color.red_700, getTheme()));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.red_700));
            }
        }

        // A fresh start sets the title and shows the first alert. On recreation only curPos is
        // read back, and no alert fragment is created here.
        if (savedInstanceState == null) {
            // A missing extra yields 0, which, like any non-positive value, gives an empty title
            // instead of a resource lookup.
            final int titleResId = getIntent().getIntExtra("IntentKey.ActivityTitle", 0);
            if (titleResId > 0) {
                setTitle(titleResId);
            } else {
                setTitle("");
            }

            showAlert(getAlert(0));
        } else {
            curPos = savedInstanceState.getInt(STATE_KEY_CUR_POS, 0);
        }

        if (attachmentsSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) attachmentsSource).onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_KEY_CUR_POS, curPos);

        if (attachmentsSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) attachmentsSource).onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (attachmentsSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) attachmentsSource).onStart();
        }
    }

    @Override
    protected void onStop() {
        // Forwarded before super.onStop, the reverse of onStart, which forwards after
        // super.onStart.
        if (attachmentsSource instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener) attachmentsSource).onStop();
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_activity_view_alerts, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Example with three alerts: at curPos 0, back is hidden and forward is shown (0 < 2). At
        // curPos 2, forward is hidden because 2 is not below 2.
        MenuItem item = menu.findItem(R.id.action_back);
        if (item != null) {
            item.setVisible(curPos > 0);
        }

        item = menu.findItem(R.id.action_forward);
        if (item != null) {
            item.setVisible(curPos < getAlertsCount() - 1);
        }

        // Info is shown only when the messageInfo feature is enabled and the current user is the
        // sender of the alert on screen.
        menu.findItem(R.id.action_info)
                .setVisible(featureQuerier.isFeatureEnabled("messageInfo") &&
                        StringUtils.equals(Session.getCurrent().getUserId(), getAlert(curPos).getSenderId()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        final int id = item.getItemId();
        if (R.id.action_back == id) {
            showPreviousAlert();
        } else if (R.id.action_forward == id) {
            showNextAlert();
        } else if (R.id.action_info == id) {
            showAlertInfo();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Alerts the current user sent are not marked read. The fragment in the container is replaced
     * under a fixed tag. Invalidating the menu makes onPrepareOptionsMenu recompute item
     * visibility, so callers must update curPos before calling this.
     */
    protected void showAlert(Alert alert) {
        if (!StringUtils.equals(Session.getCurrent().getUserId(), alert.getSenderId())) {
            markAlertAsRead(alert);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer,
                        ViewAlertFragment.newInstance(alert),
                        FRAGMENT_TAG_CONTENT)
                .commit();

        supportInvalidateOptionsMenu();
    }

    private void showNextAlert() {
        // curPos is moved before the lookup. There is no bounds check here; this relies on
        // onPrepareOptionsMenu hiding forward at the last alert and back at the first.
        showAlert(getAlert(++curPos));
    }

    private void showPreviousAlert() {
        showAlert(getAlert(--curPos));
    }

    private void showAlertInfo() {
        startActivity(new IntentBuilder(this).createMessageInfoIntent(getAlert(curPos).getId()));
    }
}
