/*
 * Shows the organization's curriculum web page in a BrowserFragment, taking the title and home URL
 * from the current organization's curriculum extras. Between onStart and onStop the listener is
 * registered and the source is running. If no content fragment exists yet, the organization is
 * first requested with load(..., true). A result then shows the page, and only the first result
 * triggers a second load with false. A miss on that first request also falls through to a load
 * with false. Title and URL are kept across recreation through the saved state.
 */
package com.valrenex.gps.curriculum;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.valrenex.gps.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.browser.BrowserFragment;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

public class CurriculumActivity extends TokKnoxActivity {

    private static final String TAG = "CurriculumActivity";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";
    private static final String BLANK_PAGE = "about:blank";
    private static final String STATE_KEY_TITLE = "Activity.title";
    private static final String STATE_KEY_HOME_URL = "Activity.homeUrl";

    private String pageTitle;
    private String homeUrl;
    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);
        orgInfoSource = new SpiceOrgInfoSource(this);
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
                // A null title means nothing has been shown or restored yet, so this result
                // triggers one refresh. The refreshed result finds the title set and does not load
                // again, which stops an endless loop.
                boolean cacheLoaded = pageTitle != null;
                String newTitle = null;
                String newUrl = null;
                Organization.Extras extras = org.getExtras();
                if (extras != null && extras.curriculum != null) {
                    newTitle = extras.curriculum.title;
                    newUrl = extras.curriculum.homeURLString;
                }
                // A missing or blank title falls back to the module's default name.
                pageTitle = StringUtils.isBlank(newTitle) ? getString(R.string.module_curriculum_name) : newTitle;
                if (StringUtils.isBlank(newUrl)) {
                    TokKnoxLog.w(TAG, "No URL is defined in curriculum module of organization %s (ID: %s)",
                            org.getDisplayName(), org.getId());
                    // With no URL configured the browser shows a blank page instead of failing.
                    homeUrl = BLANK_PAGE;
                } else {
                    homeUrl = newUrl;
                }
                // The fragment is replaced on each result, so the refreshed organization replaces
                // the page built from the first result.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, BrowserFragment.newInstance(homeUrl, pageTitle, false),
                                FRAGMENT_TAG_CONTENT)
                        .commit();

                if (!cacheLoaded) {
                    // First load of this screen, refresh the organization from the network
                    orgInfoSource.load(org.getId(), false);
                }
            }

            @Override
            public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgUid) {
                // Clearing the title makes the next successful result count as a first load again,
                // so another refresh follows.
                pageTitle = null;
                homeUrl = BLANK_PAGE;
                Fragment browser = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
                if (browser != null) {
                    getSupportFragmentManager().beginTransaction().remove(browser).commit();
                }
            }

            @Override
            public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String orgUid) {
                TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", orgUid);
                source.load(orgUid, false);
            }
        };

        if (savedInstanceState == null) {
            // A screen view is recorded only on a fresh start, not when the activity is recreated.
            recordScreenView("Curriculum", "Curriculum");
        } else {
            // These restore the title and URL, so a result after recreation skips the refresh. A
            // key that was not saved gives null.
            homeUrl = savedInstanceState.getString(STATE_KEY_HOME_URL);
            pageTitle = savedInstanceState.getString(STATE_KEY_TITLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached before the source starts and before any load is requested.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();
        // After recreation the fragment manager has already restored the browser fragment, so the
        // organization is not requested again.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT) == null) {
            // No fragment found, let's load the org in cache
            orgInfoSource.load(Session.getCurrent().getOrgId(), true);
        }
    }

    @Override
    protected void onStop() {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-blank values are saved; a missing key restores as null, which makes the next
        // result count as a first load.
        if (StringUtils.isNotBlank(homeUrl)) {
            outState.putString(STATE_KEY_HOME_URL, homeUrl);
        }
        if (StringUtils.isNotBlank(pageTitle)) {
            outState.putString(STATE_KEY_TITLE, pageTitle);
        }
    }

}
