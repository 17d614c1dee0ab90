/*
 * Shows an organization's store page in an embedded browser fragment. On start the activity
 * attaches a listener to an org info source and, when no content fragment exists yet, asks it to
 * load the current session's organization. The listener reads the store title and home URL from
 * the organization's extras and swaps in a BrowserFragment under a fixed tag. The first loaded
 * result triggers one more load, while a not-found result removes the fragment so the next start
 * loads again. The URL and title survive recreation through the saved-instance bundle.
 */
package com.valrenex.gps.store;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.valrenex.gps.R;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.browser.BrowserFragment;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

public class StoreActivity extends TokKnoxActivity
{
    private static final String TAG = "StoreActivity";
    private static final String STATE_KEY_HOME_URL = "Activity.homeUrl";
    private static final String STATE_KEY_TITLE = "Activity.title";
    private static final String BLANK_PAGE = "about:blank";
    /**
     * Tag under which the browser fragment is added; onStart looks it up to decide whether a load
     * is needed, and onOrganizationNotFound looks it up to remove it.
     */
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    private OrgInfoSource orgInfoSource;
    private OrgInfoSource.OrgInfoSourceListener orgInfoSourceListener;
    /**
     * Null until an organization is loaded or restored from state; the listener uses null to tell
     * a first result from later ones, and the not-found path resets it to null.
     */
    private String pageTitle;
    private String homeUrl;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // onStart and onStop cast this field back to SpiceOrgInfoSource, which holds because it is
        // assigned only here.
        orgInfoSource = new SpiceOrgInfoSource(this);
        orgInfoSourceListener = new OrgInfoSource.SimpleOrgInfoSourceListener() {
            @Override
            public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization organization)
            {
                // A title already present means this is the cached copy; a network reload follows
                boolean fromCache = pageTitle != null;

                String title = null;
                String url = null;
                Organization.Extras extras = organization.getExtras();

                if (extras != null && extras.store != null) {
                    title = extras.store.title;
                    url = extras.store.homeURLString;
                }

                // A missing or whitespace-only store title falls back to the module's name
                // resource, so pageTitle is non-null after every load and the next result counts
                // as a repeat.
                pageTitle = StringUtils.isBlank(title) ? getString(R.string.module_store_name) : title;

                if (StringUtils.isBlank(url)) {
                    TokKnoxLog.w(TAG, "No URL is defined in store module of organization %s (ID: %s)",
                            organization.getDisplayName(), organization.getId());
                    // A blank URL still produces a fragment, pointed at an empty page, rather than
                    // leaving the container empty.
                    homeUrl = BLANK_PAGE;
                } else {
                    homeUrl = url;
                }

                FragmentManager fm = getSupportFragmentManager();
                // replace swaps out any fragment already shown, so a second result reloads the
                // page with the newer title and URL instead of stacking fragments.
                fm.beginTransaction()
                        .replace(R.id.fragmentContainer,
                                BrowserFragment.newInstance(homeUrl, pageTitle, false),
                                FRAGMENT_TAG_CONTENT)
                        .commit();

                // Trace: the first callback sees pageTitle null, shows the page and issues one
                // more load with false; a later callback finds pageTitle set and issues no further
                // load, so results do not chain reloads.
                if (!fromCache) {
                    orgInfoSource.load(organization.getId(), false);
                }
            }

            @Override
            public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String orgId)
            {
                // Clearing both fields keeps onSaveInstanceState from saving them and makes the
                // next loaded result count as a first one again.
                pageTitle = null;
                homeUrl = null;

                FragmentManager fm = getSupportFragmentManager();
                Fragment browserFragment = fm.findFragmentByTag(FRAGMENT_TAG_CONTENT);

                if (browserFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(browserFragment).commit();
                }
            }

            @Override
            public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String orgId)
            {
                TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", orgId);
                // Retries with false, the same argument the loaded callback passes for its
                // follow-up load.
                source.load(orgId, false);
            }
        };

        // The screen view is recorded only on a fresh creation; when rebuilt from saved state the
        // URL and title are restored instead, and either may come back null if it was not saved.
        if (savedInstanceState == null) {
            recordScreenView("Store", "Store");
        } else {
            homeUrl = savedInstanceState.getString(STATE_KEY_HOME_URL);
            pageTitle = savedInstanceState.getString(STATE_KEY_TITLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registration here is paired with removal in onStop, so the listener is attached only
        // while the activity is started.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource) orgInfoSource).start();

        FragmentManager fm = getSupportFragmentManager();
        Fragment browserFragment = fm.findFragmentByTag(FRAGMENT_TAG_CONTENT);

        // A fragment already present, such as one the fragment manager restored after recreation,
        // means no load is needed; otherwise the current session's organization is requested with
        // true.
        if (browserFragment == null) {
            orgInfoSource.load(Session.getCurrent().getOrgId(), true);
        }
    }

    @Override
    protected void onStop()
    {
        ((SpiceOrgInfoSource) orgInfoSource).stop();
        // Teardown runs in reverse of onStart: the source is stopped first, then the listener is
        // detached.
        orgInfoSource.removeListener(orgInfoSourceListener);

        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Blank values are not stored, so onCreate reads null for them on restore.
        if (StringUtils.isNotBlank(homeUrl)) {
            outState.putString(STATE_KEY_HOME_URL, homeUrl);
        }

        if (StringUtils.isNotBlank(pageTitle)) {
            outState.putString(STATE_KEY_TITLE, pageTitle);
        }
    }
}
