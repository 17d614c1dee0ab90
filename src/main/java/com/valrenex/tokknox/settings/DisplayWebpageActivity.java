/*
 * Shows a web page in a web view, titling the app bar from an optional intent extra. The intent's
 * data URI decides the source: a URI whose host is "localhost" is mapped to a bundled asset, and
 * any other URI is loaded as given. The asset name is the URI's second path segment, and it is
 * loaded only if it passes the path check.
 */
package com.valrenex.tokknox.settings;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.coreui.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DisplayWebpageActivity extends TokKnoxActivity {
    public static final String INTENT_EXTRA_KEY_WEBPAGE_TITLE = "Extras.Title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_webpage);
        setUpAppBar(R.id.appBar);

        // Configure the app bar
        {
            String title = getIntent().getStringExtra(INTENT_EXTRA_KEY_WEBPAGE_TITLE);
            // A blank or absent title leaves the app bar title as set up by the layout.
            if (StringUtils.isNotBlank(title)) {
                ActionBar ab = getSupportActionBar();
                ab.setTitle(title);
                ab.setSubtitle(null);
            }
        }

        // Get the web view
        WebView webView = (WebView) findViewById(R.id.webView);

        // Load the appropriate URL
        {
            Uri uri = getIntent().getData();
            if ("localhost".equals(uri.getHost())) {
                List<String> pathSegments = getIntent().getData().getPathSegments();
                String assetName = pathSegments.get(1);
                if (isWithinAssetFolder(assetName)) {
                    // Encoding keeps "/" unescaped so nested asset paths stay as folders.
                    webView.loadUrl("file:///android_asset/" + Uri.encode(assetName, "/"));
                }
            } else {
                webView.loadUrl(uri.toString());
            }
        }
    }

    /**
     * Rejects null, absolute names and any ".." segment, so the loaded file cannot resolve outside
     * the asset folder.
     */
    private static boolean isWithinAssetFolder(String assetName) {
        if (assetName == null || assetName.startsWith("/") || assetName.startsWith("\\")) {
            return false;
        }
        // The pattern splits on both forward and back slashes, so "a\..\b" is caught as well as
        // "a/../b".
        for (String part : assetName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }
}
