/*
 * Shows one drive item full screen: it parses the item's JSON from the launching intent and places
 * a SharedImageViewerFragment over the whole content area under a fixed tag.
 */
package com.valrenex.tokknox.document;

import android.os.Bundle;

import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.album.shared.SharedImageViewerFragment;
import com.valrenex.tokknox.gson.GsonFactory;

public class ImageViewerActivity extends TokKnoxActivity {

    public static final String EXTRA_DRIVE_ITEM = "IntentKey.driveItem";
    private static final String FRAGMENT_TAG_CONTENT = "ContentFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores the tagged fragment itself, so adding it again would put a second viewer on
        // top.
        if (savedInstanceState == null) {
            String driveItemJson = getIntent().getStringExtra(EXTRA_DRIVE_ITEM);
            if (driveItemJson == null) {
                throw new IllegalArgumentException("Missing drive item from intent");
            }
            // The extra must be JSON that Gson can map to DriveItem; the id, name, creator and
            // creation time read from it are passed straight on to the fragment.
            DriveItem driveItem = GsonFactory.obtain().fromJson(driveItemJson, DriveItem.class);
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SharedImageViewerFragment.newInstance(driveItem.getId(),
                            driveItem.getName(), driveItem.getCreatorId(), null,
                            driveItem.getCreationTime().toString(), 0), FRAGMENT_TAG_CONTENT)
                    .commit();
        }
    }
}
