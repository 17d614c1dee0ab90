/*
 * Shows a catalog of attachments passed in the launch intent by handing them to an
 * AttachmentsCatalogFragment. A null or empty list fails fast with an exception.
 */
package com.valrenex.firsttouch.alerts;

import android.os.Bundle;

import com.valrenex.firsttouch.alerts.model.Attachment;
import com.valrenex.tokknox.TokKnoxActivity;

import java.util.ArrayList;

public class AttachmentsCatalogActivity extends TokKnoxActivity {
    public static final String EXTRA_ATTACHMENTS = "Extras.attachments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_app_bar_activity);
        setUpAppBar(R.id.appBar);

        // On recreation the fragment manager restores the existing fragment, so the intent is read
        // and the fragment added only on first creation.
        if (savedInstanceState == null) {
            ArrayList<Attachment> list = getIntent().getParcelableArrayListExtra(EXTRA_ATTACHMENTS);
            if (list == null || list.isEmpty()) {
                throw new IllegalArgumentException("Empty EXTRAS_ATTACHMENTS in intent!");
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, AttachmentsCatalogFragment.newInstance(list), "ContentFragment").commit();
        }
    }

}
