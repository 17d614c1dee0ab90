/*
 * Shares the streamed URIs from the launching intent with a recipient, either into its documents
 * or, for the album method, into folders per media type. onCreate checks the extras and builds a
 * SharingHelper for the recipient plus one target path per URI. onStart starts the share, and
 * onStop and onSaveInstanceState pass lifecycle events on to the helper. On success it shows a
 * toast and finishes with RESULT_OK; on failure it shows an error toast and finishes without
 * setting a result.
 */
package com.valrenex.tokknox.document;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.document.robospice.model.SharingHelper;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShareItemsActivity extends FragmentActivity {

    // Intent keys
    public static final String EXTRA_METHOD = "Extras.method";
    public static final String EXTRA_RECIPIENT_ID = "Extras.recipientId";
    public static final String EXTRA_RECIPIENT_IS_GROUP = "Extras.recipientIsGroup";

    private int method;
    private String recipientId;
    private boolean recipientIsGroup;
    private ArrayList<Uri> uris;

    /**
     * Destination folder for each entry of uris, in the same order, one path per URI.
     */
    private List<String> paths;
    private SharingHelper sharingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing method defaults to METHOD_NONE, which ends in the unsupported
        // branch below.
        method = intent.getIntExtra(EXTRA_METHOD, ShareByDialog.METHOD_NONE);
        recipientId = intent.getStringExtra(EXTRA_RECIPIENT_ID);
        recipientIsGroup = intent.getBooleanExtra(EXTRA_RECIPIENT_IS_GROUP, false);
        // Intent.EXTRA_STREAM is the standard extra for content URIs handed over with a send
        // intent.
        uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        if (StringUtils.isBlank(recipientId)) {
            throw new IllegalArgumentException("Missing EXTRA_RECIPIENT_ID in intent or saved instance state");
        }
        if (uris == null || uris.size() == 0) {
            throw new IllegalArgumentException("Missing EXTRA_STREAM in intent or saved instance state");
        }

        switch (method) {
            case ShareByDialog.METHOD_DOCUMENT:
            case ShareByDialog.METHOD_ALBUM:
                // Both handled methods use the same helper and differ only in the paths built
                // below.
                sharingHelper = new SharingHelper(this, recipientId);
                // Gets the bundle that onSaveInstanceState had the helper write into, or null on
                // first launch.
                sharingHelper.onCreate(savedInstanceState);
                sharingHelper.setSharingResultListener(new SharingHelper.SimpleSharingResultListener() {
                    @Override
                    public void onItemsShared(SharingHelper helper) {
                        Toast.makeText(ShareItemsActivity.this, R.string.info_msg_create_item,
                                Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onFailedToShareItems(SharingHelper helper, SpiceException e) {
                        ProgressUtils.showErrorToast(ShareItemsActivity.this, e,
                                R.string.error_msg_share_media);
                        finish();
                    }
                });

                paths = new ArrayList<>(uris.size());
                if (method == ShareByDialog.METHOD_ALBUM) {
                    // Images and videos go to a folder named after their media type, others to /
                    for (Uri uri : uris) {
                        // Example: a URI of type "video" gets "/video"; the returned casing is
                        // kept, so "Image" would give "/Image", and a null or any other type falls
                        // through to "/".
                        String mediaType = ContentType.get(this, uri);
                        if (StringUtils.equalsIgnoreCase(mediaType, "image") ||
                                StringUtils.equalsIgnoreCase(mediaType, "video")) {
                            paths.add("/" + mediaType);
                        }
                        else {
                            paths.add("/");
                        }
                    }
                }
                else {
                    // If we reach here it means we are saving stuff to Documents
                    for (int i = 0, count = uris.size(); i < count; i++) {
                        // Every URI goes to the root, so three URIs give ["/", "/", "/"].
                        paths.add("/");
                    }
                }
                break;
            default:
                // METHOD_MESSAGE also ends here, so only the documents and album methods can be
                // carried out by this activity.
                throw new UnsupportedOperationException("Sharing method " + method + " not supported");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (sharingHelper != null) {
            sharingHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sharingHelper != null) {
            sharingHelper.onStart();
            // The share starts only when the helper reports no request in progress, so a stop and
            // restart while one is pending does not send the items a second time.
            if (sharingHelper.getRequestInProgress() == null) {
                sharingHelper.shareItems(paths, uris);
            }
        }
    }

    @Override
    protected void onStop() {
        // This mirrors onStart: the helper is started after super.onStart and stopped before
        // super.onStop.
        if (sharingHelper != null) {
            sharingHelper.onStop();
        }
        super.onStop();
    }
}
