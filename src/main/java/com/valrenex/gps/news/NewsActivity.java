/*
 * Shows the signed-in organization's news page in an embedded browser fragment, taking the page
 * address and title from the organization's news extras. onStart registers a listener on an
 * organization source and asks it to load the session's organization, but only when no content
 * fragment exists yet. The listener's callbacks then swap a new browser fragment in or take the
 * current one out. homeUrl and pageTitle are shared by those callbacks, the restore step in
 * onCreate and onSaveInstanceState, and onStop undoes what onStart set up.
 */
package com.valrenex.gps.news;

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

public class NewsActivity extends TokKnoxActivity {

    private static final String TAG = "NewsActivity";

    private static final String STATE_KEY_HOME_URL = "Activity.homeUrl";
    private static final String STATE_KEY_TITLE = "Activity.title";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    /**
     * Used when the organization defines no news URL, so the browser fragment still gets an
     * address to load.
     */
    private static final String BLANK_PAGE = "about:blank";

    /**
     * Address and title last handed to the browser fragment; both stay null until the first load
     * result or a restore.
     */
    private String homeUrl;
    private String pageTitle;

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
                // A non-null title means an earlier result already filled the page, so this is the
                // follow-up; only the first result asks for one more load below, and that second
                // result does not ask again.
                boolean cacheLoaded = pageTitle != null;
                String newTitle = null;
                String newUrl = null;
                Organization.Extras extras = org.getExtras();
                if(extras != null && extras.news != null) {
                    newTitle = extras.news.title;
                    newUrl = extras.news.homeURLString;
                }
                // A blank or missing title falls back to the module name string, so pageTitle is
                // never null once any result has arrived.
                pageTitle = StringUtils.isBlank(newTitle) ? getString(R.string.module_news_name) : newTitle;
                if(StringUtils.isBlank(newUrl)) {
                    TokKnoxLog.w(TAG, "No URL is defined in news module of organization %s (ID: %s)", org.getDisplayName(), org.getId());
                    homeUrl = BLANK_PAGE;
                } else {
                    homeUrl = newUrl;
                }
                // Replacing by tag keeps at most one content fragment, and onStart checks that tag
                // to decide whether to load at all.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragmentContainer,
                                BrowserFragment.newInstance(homeUrl, pageTitle, false),
                                FRAGMENT_TAG_CONTENT)
                        .commit();
                if(!cacheLoaded) {
                    orgInfoSource.load(org.getId(), false);
                }
            }

            @Override
            public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id) {
                // The fields go back to their defaults and any shown fragment is removed, so the
                // next onStart finds no fragment and loads again.
                pageTitle = getString(R.string.module_news_name);
                homeUrl = BLANK_PAGE;
                Fragment browser = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT);
                if(browser != null) {
                    getSupportFragmentManager().beginTransaction().remove(browser).commit();
                }
            }

            @Override
            public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
                TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
                // Retries through the same source, passing false as the follow-up load in
                // onOrganizationLoaded also does.
                source.load(id, false);
            }

        };

        // Screen views are recorded only on a fresh start; on recreation the fields saved by
        // onSaveInstanceState are read back.
        if (savedInstanceState == null) {
            recordScreenView("News", "News");
        } else {
            // Restore saved state
            homeUrl = savedInstanceState.getString(STATE_KEY_HOME_URL);
            pageTitle = savedInstanceState.getString(STATE_KEY_TITLE);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The listener is attached before the load call so that the load's result reaches this
        // activity's callbacks.
        orgInfoSource.addListener(orgInfoSourceListener);
        ((SpiceOrgInfoSource)orgInfoSource).start();

        // A fragment kept across recreation means the page is already shown, so loading is
        // skipped; this first request passes true, while the requests made from the callbacks pass
        // false.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONTENT) == null) {
            orgInfoSource.load(Session.getCurrent().getOrgId(), true);
        }
    }

    /**
     * Reverses onStart in the opposite order: the source is stopped first, then the listener is
     * removed, after which the source no longer calls it.
     */
    @Override
    protected void onStop() {
        ((SpiceOrgInfoSource)orgInfoSource).stop();
        orgInfoSource.removeListener(orgInfoSourceListener);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Blank values are not written, so after recreation onCreate reads null for them.
        if(StringUtils.isNotBlank(homeUrl)) {
            outState.putString(STATE_KEY_HOME_URL, homeUrl);
        }
        if (StringUtils.isNotBlank(pageTitle)) {
            outState.putString(STATE_KEY_TITLE, pageTitle);
        }
    }

}
