/*
 * Extends the browser with an organization's bookmarks: it loads the organization of the current
 * session and passes its bookmark title, home URL and list to the base fragment's setters. The
 * source is started and listened to between onStart and onStop. It is asked for cached data first
 * and, on a cache miss, for a network load. The layout carries its own toolbar, which becomes the
 * host's action bar.
 */
package com.valrenex.tokknox.browser;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.OrgInfoSource;
import com.valrenex.tokknox.users.model.OrgInfoSource.OrgInfoSourceListener;
import com.valrenex.tokknox.users.model.OrgInfoSource.SimpleOrgInfoSourceListener;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Organization.BookmarkUrlInfo;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.model.SpiceOrgInfoSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

public class OrgBrowserFragment extends BrowserFragment {

	private static final String TAG = "BrowserFragment";

	private OrgInfoSource orgInfoSource;
	private OrgInfoSourceListener orgInfoSourceListener;

	/**
	 * Set after the first cache miss and never cleared, so later onStart calls pass false as the
	 * load flag, the same value the listener uses for its network retry.
	 */
	private boolean cacheLoaded;

	public OrgBrowserFragment() {
		super();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The source and listener are created once per fragment; onStart and onStop only attach
		// and detach them.
		orgInfoSource = new SpiceOrgInfoSource(getActivity());
		orgInfoSourceListener = new SimpleOrgInfoSourceListener() {

			@Override
			public void onOrganizationLoaded(@NonNull OrgInfoSource source, @NonNull Organization org) {
				setupBookmarks(org);
			}

			@Override
			public void onOrganizationNotFound(@NonNull OrgInfoSource source, @NonNull String id) {
				TokKnoxLog.e(TAG, "Organization with ID %s not found. Skipped setting bookmarks.", id);
			}

			@Override
			public void onOrganizationNotFoundInCache(@NonNull OrgInfoSource source, @NonNull String id) {
				TokKnoxLog.i(TAG, "Organization with ID %s not found in cache. Let's load from network.", id);
				cacheLoaded = true;
				source.load(id, false);
			}

		};
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_org_browser, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Activity owner = getActivity();
		if (owner instanceof ActionBarActivity) {
			final ActionBarActivity abAct = (ActionBarActivity) owner;

			final Toolbar bar = (Toolbar) view.findViewById(R.id.appBar);
			// The toolbar lives in this fragment's layout, so it can only become the action bar
			// once the view exists.
			abAct.setSupportActionBar(bar);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is attached before the load request, so its result reaches setupBookmarks.
		orgInfoSource.addListener(orgInfoSourceListener);
		((SpiceOrgInfoSource) orgInfoSource).start();

		Session current = Session.getCurrent();
		// Without a current session nothing is loaded, and the base defaults stay.
		if (current != null) {
			orgInfoSource.load(current.getOrgId(), !cacheLoaded);	// load from cache first
		}
	}

	@Override
	public void onStop() {
		((SpiceOrgInfoSource) orgInfoSource).stop();
		// Detaches in the reverse order of onStart.
		orgInfoSource.removeListener(orgInfoSourceListener);

		super.onStop();
	}

	private void setupBookmarks(Organization org) {
		String theTitle = null;
		String theHomeUrl = null;
		List<BookmarkUrlInfo> theBookmarks = null;

		// Missing extras or bookmarks leave all three values null, which hides the home and
		// bookmarks items and shows the default title. setBookmarks then sends an already shown
		// WebView home, or to about:blank when there is no home URL.
		Organization.Extras extras = org.getExtras();
		if (extras != null && extras.bookmarks != null) {
			theTitle = extras.bookmarks.title;
			theHomeUrl = extras.bookmarks.homeURLString;
			theBookmarks = extras.bookmarks.bookmarks;
		}
		else {
			TokKnoxLog.w(TAG, "Organization with ID %s does not define any bookmark.", org.getId());
		}

		setTitle(theTitle);
		setHomeUrl(theHomeUrl);
		setBookmarks(theBookmarks);
	}
}
