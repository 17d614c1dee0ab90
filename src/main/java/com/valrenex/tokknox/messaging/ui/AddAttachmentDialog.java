/*
 * Shows a list dialog of attachment sources, each row with an icon, and reports the picked source
 * to the hosting activity as one of the OnSourceSelectedListener constants. The activity becomes
 * the listener when the fragment attaches, and onCreateDialog builds the list. On devices without
 * any camera the list shrinks to voice and gallery, and the click handler maps the shortened
 * positions back, so the listener receives the full-list constant.
 */
package com.valrenex.tokknox.messaging.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrenex.tokknox.R;

public class AddAttachmentDialog extends AppCompatDialogFragment {
    /**
     * Icons indexed by the SOURCE_ constants, so entry i must match constant i and the entry at
     * the same index of the dialog_add_attachment string array.
     */
    private static final int[] ICON_RES_IDS = new int[] {
            R.drawable.media_mic,
            R.drawable.preview_video,
            R.drawable.media_camera,
            R.drawable.preview_image
    };

    private OnSourceSelectedListener listener;

    public AddAttachmentDialog() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement OnSourceSelectedListener; otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (OnSourceSelectedListener)activity;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        boolean hasCamera;
        PackageManager pkgMgr = getActivity().getPackageManager();
        // Either a back or a front camera is enough for the video and photo entries to be listed.
        if (pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            hasCamera = true;
        }
        else {
            hasCamera = false;
        }

        AttachmentChoicesAdapter adp;
        String[] sources = getActivity().getResources().getStringArray(R.array.dialog_add_attachment);
        if (hasCamera) {
            adp = new AttachmentChoicesAdapter(getActivity(), sources, ICON_RES_IDS);
        }
        else {
            // Without a camera only voice and gallery are offered
            adp = new AttachmentChoicesAdapter(getActivity(), new String[] { sources[OnSourceSelectedListener.SOURCE_VOICE], sources[OnSourceSelectedListener.SOURCE_GALLERY] }, new int[] { ICON_RES_IDS[OnSourceSelectedListener.SOURCE_VOICE], ICON_RES_IDS[OnSourceSelectedListener.SOURCE_GALLERY] });
        }

        // A final copy is needed because the anonymous click listener reads it.
        final boolean cameraAvailable = hasCamera;
        builder.setTitle(R.string.dialog_add_attachment_title)
                .setAdapter(adp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a camera the position equals the constant; without one, position 0
                        // is voice and 1 is gallery, so for example which=1 becomes SOURCE_GALLERY
                        // (3).
                        if (cameraAvailable) {
                            listener.onSourceSelected(AddAttachmentDialog.this, which);
                        }
                        else {
                            listener.onSourceSelected(AddAttachmentDialog.this, which == 0 ? OnSourceSelectedListener.SOURCE_VOICE : OnSourceSelectedListener.SOURCE_GALLERY);
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Array adapter over the platform's select_dialog_item rows that sets icons[position] as a
     * left compound drawable on each row's text1 view, so icons needs at least as many entries as
     * choices.
     */
    private static class AttachmentChoicesAdapter extends ArrayAdapter<String> {
        private int[] icons;
        private int padding;

        public AttachmentChoicesAdapter(Context context, String[] choices, int[] icons) {
            super(context, android.R.layout.select_dialog_item, choices);
            this.icons = icons;
            // 4 dp converted to pixels for the current screen, e.g. 8 px at a density of 2.0.
            this.padding = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    4.0f,
                    context.getResources().getDisplayMetrics()
            );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            TextView text = (TextView)v.findViewById(android.R.id.text1);
            text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
            text.setCompoundDrawablePadding(padding);

            return v;
        }
    }

    /**
     * The constants are positions in the full four-entry list and indexes into ICON_RES_IDS.
     */
    public interface OnSourceSelectedListener {
        int SOURCE_VOICE = 0;
        int SOURCE_VIDEO = 1;
        int SOURCE_PHOTO = 2;
        int SOURCE_GALLERY = 3;

        void onSourceSelected(AddAttachmentDialog dialog, int source);
    }
}
