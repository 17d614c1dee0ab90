/*
 * Hosts a WebView browser inside a fragment: it opens a home URL from its arguments, shows load
 * progress, offers back, forward, home, refresh, bookmarks, clear-cache and external-browser menu
 * items, and sends PDF and Office documents to an online document viewer. onCreate reads the
 * arguments and any saved bookmarks, and onViewCreated finds the views. onViewStateRestored then
 * either inflates the WebView from its stub at once or waits for showWebView(). The nested clients
 * report progress, rewrite document links, refresh the menu when history changes and retitle the
 * action bar from the page title. Subclasses supply the title, home URL and bookmarks through the
 * protected setters.
 */
package com.valrenex.tokknox.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.ui.BookmarksDialog;
import com.valrenex.tokknox.users.model.Organization.BookmarkUrlInfo;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class BrowserFragment extends Fragment {

	/*
	 * Constants
	 */
    public static final String ARG_HOME_URL = "BrowserFrag.homeUrl";
    public static final String ARG_TITLE = "BrowserFrag.title";
    /**
     * Key for a boolean that makes onPageFinished retitle the action bar from each loaded page;
     * getBoolean yields false when the key is absent.
     */
    public static final String ARG_UPDATE_TITLE_AFTER_PAGE_LOADED = "ArgsKey.updateTitle";
    /**
     * When this is true, a fresh start leaves the WebView as an uninflated stub until
     * showWebView() is called; newInstance never sets it, so a caller must add it to the
     * arguments.
     */
    public static final String ARG_USE_WEBVIEW_STUB = "ArgsKey.useStub";

	/**
	 * Prefix of the embedded document viewer; the target URL is URL-encoded and appended, and
	 * links that already start with it are not rewritten again.
	 */
	private static final String GOOGLE_DOCS_PDF_VIEWER_URL_BASE =
			"https://docs.google.com/gview?embedded=true&url=";

	/**
	 * Bookmarks survive recreation as a JSON string under this key, and WebView history is
	 * restored only when the second key was written as true.
	 */
	private static final String STATE_KEY_BOOKMARKS = "StateKey.bookmarks";
	private static final String STATE_KEY_WEBVIEW_SHOWN = "StateKey.webViewShown";

    /*
     * Members
     */

	private ProgressBar progress;
	private WebView webView;
	private ViewStub webViewStub;

	/**
	 * Single adapter created in onCreate and handed to each bookmarks dialog; it reads the
	 * bookmarks field directly, so replacing that list must be followed by notifyDataSetChanged.
	 */
	protected BookmarksAdapter adapter;
	protected List<BookmarkUrlInfo> bookmarks;
	protected String homeUrl;
    protected String title;
	protected boolean updateTitleAfterPageLoaded;

    /*
     * Ctors
     */

	public static BrowserFragment newInstance(@NonNull String url, String title, boolean updateTitleOnPageLoaded) {
        final Bundle args = new Bundle();
        args.putString(ARG_HOME_URL, url);
        // A blank title is left out of the arguments, so onCreate reads null and setTitle falls
        // back to the default browser title string.
        if (StringUtils.isNotBlank(title)) {
            args.putString(ARG_TITLE, title);
        }
        args.putBoolean(ARG_UPDATE_TITLE_AFTER_PAGE_LOADED, updateTitleOnPageLoaded);
        BrowserFragment frag = new BrowserFragment();
        frag.setArguments(args);
        return frag;
    }

	public BrowserFragment() {
		super();
	}

    /*
     * Lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Created before any state is read, so setBookmarks and goToBookmark can rely on it for
		// the fragment's whole life.
		adapter = new BookmarksAdapter();

		if (savedInstanceState != null) {
			String json = savedInstanceState.getString(STATE_KEY_BOOKMARKS);
			if (json != null) {
				// The TypeToken keeps the element type, so Gson builds BookmarkUrlInfo objects
				// rather than generic maps.
				Type type = new TypeToken<ArrayList<BookmarkUrlInfo>>() {
				}.getType();
				bookmarks = GsonFactory.obtain().fromJson(json, type);
			}
		}

        Bundle args = getArguments();
		if (args != null) {
			homeUrl = args.getString(ARG_HOME_URL);
            title = args.getString(ARG_TITLE);
            updateTitleAfterPageLoaded = args.getBoolean(ARG_UPDATE_TITLE_AFTER_PAGE_LOADED);
		}

		if (StringUtils.endsWithIgnoreCase(homeUrl, ".pdf")) {
			try {
				String encodedUrl = URLEncoder.encode(homeUrl, "utf-8");
				homeUrl = "http://docs.google.com/gview?embedded=true&url=" + encodedUrl;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Applies the argument title, or the default one, to the action bar as soon as the view
        // exists.
        setTitle(title);

		progress = (ProgressBar) view.findViewById(R.id.progress);
		// Matches the 0 to 100 range that WebChromeClient reports.
		progress.setMax(100);

		webViewStub = (ViewStub) view.findViewById(R.id.webViewStub);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// On a fresh start the WebView is shown at once unless the arguments are missing or ask to
		// defer it. After recreation it is rebuilt only if it had been shown, and its history
		// comes back from the same bundle.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null && !args.getBoolean(ARG_USE_WEBVIEW_STUB, false)) {
				showWebView(null);
			}
		}
		else if (savedInstanceState.getBoolean(STATE_KEY_WEBVIEW_SHOWN)) {
			showWebView(savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without this call, the options menu callbacks below are never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// Empty or missing bookmark lists are not saved, so onCreate leaves bookmarks null after
		// recreation.
		if (bookmarks != null && bookmarks.size() > 0) {
			outState.putString(STATE_KEY_BOOKMARKS, GsonFactory.obtain().toJson(bookmarks));
		}

		if (webView != null) {
			// saveState writes the page history into the fragment's own bundle, which showWebView
			// later passes to restoreState; the flag tells onViewStateRestored to do so.
			webView.saveState(outState);
			outState.putBoolean(STATE_KEY_WEBVIEW_SHOWN, true);
		}
	}

	@Override
	public void onPause() {
		if (webView != null) {
			// The WebView is paused before the fragment and resumed after it in onResume, and only
			// once the stub has been inflated.
			webView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView != null) {
			webView.onResume();
		}
	}

	/*
	 * Options menu
	 */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_fragment_browser, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem homeMenuItem = menu.findItem(R.id.action_home);
		// Home appears only with a non-blank home URL, and Bookmarks only with a non-empty list;
		// back and forward follow the WebView history and stay hidden until it is inflated.
		homeMenuItem.setVisible(isNotBlank(homeUrl));
		final MenuItem bookmarkMenuItem = menu.findItem(R.id.action_bookmarks);
		bookmarkMenuItem.setVisible(bookmarks != null && bookmarks.size() > 0);

		if (webView != null) {
			final MenuItem backMenuItem = menu.findItem(R.id.action_back);
			backMenuItem.setVisible(webView.canGoBack());
			final MenuItem forwardMenuItem = menu.findItem(R.id.action_forward);
			forwardMenuItem.setVisible(webView.canGoForward());
		}
		else {
			menu.findItem(R.id.action_back).setVisible(false);
			menu.findItem(R.id.action_forward).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed id counts as handled, even when its action is skipped because the WebView
		// is not shown yet; only unknown ids go on to other handlers.
		boolean handled = true;

		final int id = item.getItemId();

		if (R.id.action_back == id) {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();

				// Navigation changes history, so the menu is rebuilt to update the back and
				// forward items.
				getActivity().supportInvalidateOptionsMenu();
			}
		}
		else if (R.id.action_forward == id) {
			if (webView != null && webView.canGoForward()) {
				webView.goForward();

				getActivity().supportInvalidateOptionsMenu();
			}
		}
		else if (R.id.action_home == id) {
			goHome();
		}
		else if (R.id.action_refresh == id) {
			if (webView != null) {
				webView.reload();
			}
		}
		else if (R.id.action_bookmarks == id) {
			// The dialog shares the fragment's adapter, so it shows whatever list setBookmarks
			// last installed.
			BookmarksDialog dialog = new BookmarksDialog();
			dialog.setListAdapter(adapter);
			dialog.show(getFragmentManager(), "bookmarksDialog");
		}
		else if (R.id.action_clear_cache == id) {
			if (webView != null) {
				webView.clearCache(true);
			}

			// The confirmation is shown even when no WebView exists to clear.
			ProgressUtils.showResult(getActivity(), R.string.info_msg_clear_cache);
		}
		else if (R.id.action_open_in_external_browser == id) {
			if (webView != null) {
				final String currentUrl = webView.getUrl();
				if (isNotBlank(currentUrl)) {
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));

					PackageManager packageManager = getActivity().getPackageManager();
					// Checking for a matching activity first avoids startActivity throwing
					// ActivityNotFoundException when no app can view the URL.
					List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
					if (activities.size() > 0) {
						startActivity(i);	//  find and launch an external browser
					}
					else {
						Snackbar bar = Snackbar.with(getActivity())
								.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
								.text(R.string.error_msg_external_browser_missing);
						SnackbarManager.show(bar, getActivity());
					}
				}
			}
		}
		else {
			handled = false;
		}

		return handled;
	}

	/*
	 * Utilities
	 */

	private void goHome() {
		// Does nothing until the WebView is inflated.
		if (webView == null) {
			return;
		}
		// History is cleared before loading home, and the menu is refreshed at the end so the back
		// and forward items reflect that; a blank or null home URL loads about:blank.
		webView.clearHistory();

        webView.loadUrl(isNotBlank(homeUrl) ? homeUrl : "about:blank");
        // Restores the stored title, since bookmark navigation may have replaced the action bar
        // text.
        setTitle(title);

		getActivity().supportInvalidateOptionsMenu();
	}

    public String getTitle() {
        return title;
    }

    protected void setTitle(String title) {
        this.title = title;

        // The field keeps the raw value, possibly blank, while the action bar shows the default
        // string instead; nothing is shown if the host is not an ActionBarActivity or has no
        // action bar.
        final String displayTitle = isNotBlank(title) ? title : getString(R.string.fragment_browser_title);

        final Activity activity = getActivity();
        if (activity instanceof ActionBarActivity) {
            final ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(displayTitle);
            }
        }
    }

	/**
	 * Picks the title in order: the stored title, or the default, when the URL equals the home
	 * URL; otherwise the title of the first bookmark with an identical URL; otherwise the page
	 * title. A matching bookmark with a null title falls through to the page title, because null
	 * is what the fallback test checks.
	 */
	protected void updateTitleByPageTitle(String url, String pageTitle) {
		ActionBar ab = null;
		final Activity activity = getActivity();
		if (activity instanceof ActionBarActivity) {
			ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		}

		if (ab != null) {
			String titleToUse = null;
			// This is exact string equality, so a URL that differs only by a trailing slash counts
			// as an ordinary page.
			if (StringUtils.equals(url, homeUrl)) {
				titleToUse = title;
                if (StringUtils.isBlank(title)) {
                    titleToUse = getString(R.string.fragment_browser_title);
                }
			}
			else {
				// Loop over all the bookmarks to see whether this is a bookmarked URL or not
				if (bookmarks != null) {
					for (BookmarkUrlInfo bm : bookmarks) {
						if (StringUtils.equals(url, bm.urlString)) {
							titleToUse = bm.title;
							break;
						}
					}
				}

				if (titleToUse == null) {
					titleToUse = pageTitle;
				}
			}

			ab.setTitle(titleToUse);
		}
	}

	protected void setHomeUrl(String url) {
		this.homeUrl = url;

		// Home URL is set. Home menu item should be visible now.
		getActivity().supportInvalidateOptionsMenu();
	}

	protected void setBookmarks(List<BookmarkUrlInfo> bookmarks) {
		// The list is kept by reference, and the adapter reads it directly.
		this.bookmarks = bookmarks;

		// Now there's bookmark. bookmark menu item should be visible now.
		getActivity().supportInvalidateOptionsMenu();

		// When the WebView is already shown, going home loads the new home URL at once; before
		// that, the goHome inside showWebView picks it up.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

			if (webView != null) {
				goHome();
			}
		}
	}

	public void goToBookmark(int position) {
		// Requires an inflated WebView and a position within the current bookmarks. A null URL
		// loads about:blank, and a blank title becomes the default string.
		final BookmarkUrlInfo bookmark = (BookmarkUrlInfo) adapter.getItem(position);
		String url = bookmark.urlString;
		webView.loadUrl(url != null ? url : "about:blank");
		String bmTitle = bookmark.title;
		if (!isNotBlank(bmTitle)) {
			bmTitle = getString(R.string.fragment_browser_title);
		}
		setTitle(bmTitle);
	}

	/*
	 * Web view
	 */

	public void showWebView() {
		// Entry point for callers that deferred the WebView with the stub argument; it always
		// starts at home.
		showWebView(null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView(Bundle savedInstanceState) {
		// The stub has a parent only until it is inflated, so a repeated call reuses the existing
		// WebView and just reapplies the clients and settings.
		if (webViewStub.getParent() != null) {
			webView = (WebView) webViewStub.inflate();
		}
		// The three handlers are inner classes that read this fragment's fields and are installed
		// again on each call.
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setDownloadListener(new MyDownloadListener());

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// A wide viewport with overview mode fits pages to the screen width; zoom works by pinch,
		// with the on-screen buttons hidden.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		// Restoring from the bundle replaces the home load, so the user returns to the page they
		// were on.
		if (savedInstanceState == null) {
			goHome();
		}
		else {
			webView.restoreState(savedInstanceState);
		}
	}

	/*
	 * Nested classes
	 */

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView v, int newProgress) {
			progress.setProgress(newProgress);
			// The bar hides at 100 and shows again on the next report below 100.
			progress.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the URL itself; true is returned only after a
			// document link has been reloaded through the viewer.
			boolean handled = false;
			boolean redirect = false;

			// Let's see if the URL is viewable or not by a web browser's app engine.
			if (!StringUtils.startsWithIgnoreCase(url, GOOGLE_DOCS_PDF_VIEWER_URL_BASE)) {
                if (url.length() > 4) {
                    // Conversion is required. Let's check the file extension. It may not work 100% because the URL can be constructed in this way: [BASE_URL]?filename=[FILENAME]
                    String ext = url.substring(url.length() - 4);
                    if (StringUtils.equalsIgnoreCase(".pdf", ext)
                            || StringUtils.equalsIgnoreCase(".xls", ext)
                            || StringUtils.endsWithIgnoreCase(url, ".xlsx")
                            || StringUtils.equalsIgnoreCase(".doc", ext)
                            || StringUtils.endsWithIgnoreCase(url, ".docx")) {
                        redirect = true;
                    }
                }
			}

			if (redirect) {
				// As in the download path, the URL is encoded before it is appended.
				try {
					webView.loadUrl(GOOGLE_DOCS_PDF_VIEWER_URL_BASE + URLEncoder.encode(url, "utf-8"));
					handled = true;
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, handled stays false and the WebView loads the original
					// link.
					e.printStackTrace();
				}
			}

			return handled;
		}

		@Override
		public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
			// Enable or disable the back and forward menu items
			FragmentActivity activity = getActivity();
			// History can change after the fragment is detached, hence the null check.
			if (activity != null) {
				activity.supportInvalidateOptionsMenu();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error replaces the page with about:blank.
			webView.loadUrl("about:blank");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Titles follow loaded pages only when the argument asked for it; otherwise the title
			// from setTitle or goToBookmark stays.
			if (updateTitleAfterPageLoaded) {
				updateTitleByPageTitle(url, view.getTitle());
			}
		}
	}

	private class MyDownloadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			// Only these document mimetypes, compared ignoring case, go to the viewer; anything
			// else is offered to another app.
			if (StringUtils.equalsIgnoreCase(mimetype, "application/pdf")
					|| StringUtils.equalsIgnoreCase(mimetype, "application/x-pdf")
					|| StringUtils.equalsIgnoreCase(mimetype, "application/vnd.ms-excel")
					|| StringUtils.equalsIgnoreCase(mimetype,
							"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
					|| StringUtils.equalsIgnoreCase(mimetype, "application/msword")
					|| StringUtils
							.equalsIgnoreCase(
									mimetype,
									"application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				// The file is downloadable so we cannot view it in the web view.
				// Let's use Google Docs as a view
				try {
					webView.loadUrl("https://docs.google.com/gview?embedded=true&url="
							+ URLEncoder.encode(url, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported, so this should not happen.
					ProgressUtils.showError(BrowserFragment.this.getActivity(), R.string.error_msg_unsupported_web_content);
				}
			}
			else {
				// Other downloads go to any app that can view the URL, and an error is shown when
				// none can.
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

				PackageManager packageManager = getActivity().getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				if (activities.size() > 0) {
					startActivity(intent);
				}
				else {
					ProgressUtils.showError(BrowserFragment.this.getActivity(), R.string.error_msg_unsupported_web_content);
				}
			}
		}
	}

	private class BookmarksAdapter extends BaseAdapter {

		/**
		 * -1 marks the paddings as not yet computed. They are converted from dp once, on the first
		 * new row; at density 2.0, 12 dp and 6 dp become 24 px and 12 px.
		 */
		private int paddingHorizontal = -1;
		private int paddingVertical;

		public BookmarksAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return bookmarks != null ? bookmarks.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return bookmarks != null ? bookmarks.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows keep a ViewHolder in their tag, so recycled rows skip the findViewById
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_2, parent, false);
				if (-1 == paddingHorizontal) {
					DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
					paddingHorizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							12, metrics);
					paddingVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
							metrics);
				}
				convertView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal,
						paddingVertical);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.textPrimary);
				holder.description = (TextView) convertView.findViewById(R.id.textSecondary);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			BookmarkUrlInfo bookmark = bookmarks.get(position);
			// A titled bookmark shows its title above its URL; an untitled one shows its URL as
			// the title and clears the second line, which a recycled row may still hold.
			if (bookmark.title != null) {
				holder.title.setText(bookmark.title);
				holder.description.setText(bookmark.urlString);
			}
			else {
				holder.title.setText(bookmark.urlString);
				holder.description.setText(null);
			}

			return convertView;
		}

		private class ViewHolder {

			public TextView description;
			public TextView title;
		}
	}
}
