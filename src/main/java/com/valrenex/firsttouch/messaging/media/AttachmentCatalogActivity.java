/*
 * Hosts the attachment grid. It sets up the app-bar layout and, on first creation, reads the
 * attachment list from the launching intent and installs the catalog fragment that displays it.
 */
package com.valrenex.firsttouch.messaging.media;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valrenex.firsttouch.messaging.R;
import com.valrenex.tokknox.app.TokKnoxInjectedActivity;

import java.util.ArrayList;

public class AttachmentCatalogActivity extends TokKnoxInjectedActivity  {

    public static final String EXTRA_ATTACHMENTS = "Extras.attachments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            ArrayList<MessageAttachment> attachments = getIntent().getParcelableArrayListExtra(EXTRA_ATTACHMENTS);
            // A missing or empty list fails fast, as the fragment's own check does.
            if (attachments == null || attachments.isEmpty()) {
                throw new IllegalArgumentException("Empty EXTRAS_ATTACHMENTS in intent!");
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragmentContainer, AttachmentCatalogFragment.newInstance(attachments), "ContentFragment");
            ft.commit();
        }

    }
}
