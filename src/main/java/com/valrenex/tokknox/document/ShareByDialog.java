/*
 * Lets the user pick one sharing method from the allowed set that Builder places in the arguments.
 * onCreate reads that list from the arguments or from saved state and rejects an empty list.
 * onCreateDialog shows one item per method, in list order. The host activity must implement
 * OnSharingMethodChosenListener, and it receives the chosen constant, or METHOD_NONE when the
 * dialog is cancelled.
 */
package com.valrenex.tokknox.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.gallery.R;

import java.util.ArrayList;

public class ShareByDialog extends AppCompatDialogFragment {

    /**
     * Sent to the listener only when the dialog is cancelled; it is never offered as a list item.
     */
    public static final int METHOD_NONE = -1;
    public static final int METHOD_MESSAGE = 0;
    public static final int METHOD_ALBUM = 1;
    public static final int METHOD_DOCUMENT = 2;

    private static final String ARGS_KEY_ALLOWED_METHODS = "ArgsKey.allowedMethods";

    private OnSharingMethodChosenListener onSharingMethodChosenListener;
    /**
     * Method constants in the order their items appear, so an item's position in the dialog is its
     * index here.
     */
    private ArrayList<Integer> methods = new ArrayList<>(3);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onSharingMethodChosenListener = (OnSharingMethodChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                methods = args.getIntegerArrayList(ARGS_KEY_ALLOWED_METHODS);
            }
        }
        else {
            methods = savedInstanceState.getIntegerArrayList(ARGS_KEY_ALLOWED_METHODS);
        }
        // An empty list would give a dialog with no choices, so it fails early; for example, new
        // Builder().byDocuments(false).build() produces exactly this list.
        if (methods == null || methods.size() == 0) {
            throw new IllegalArgumentException("Must allow at least one sharing method");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(ARGS_KEY_ALLOWED_METHODS, methods);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // choices is filled in the same order as methods, so row i and methods.get(i) always refer
        // to the same method.
        final CharSequence[] choices = new CharSequence[methods.size()];
        int i = 0;
        for (Integer method : methods) {
            switch (method) {
                case METHOD_MESSAGE:
                    choices[i] = getString(R.string.dialog_share_by_message);
                    break;
                case METHOD_ALBUM:
                    choices[i] = getString(R.string.dialog_share_by_album);
                    break;
                case METHOD_DOCUMENT:
                    choices[i] = getString(R.string.dialog_share_by_documents);
                    break;
            }
            i++;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_share_by_title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position; with methods [2, 0], tapping the
                        // second row reports METHOD_MESSAGE.
                        onSharingMethodChosenListener.onSharingMethodChosen(ShareByDialog.this,
                                methods.get(which));
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // If the user hits back, we will treat it as cancelling the whole dialog and the interaction
        onSharingMethodChosenListener.onSharingMethodChosen(ShareByDialog.this, METHOD_NONE);
    }

    public static class Builder {

        /**
         * Starts as [METHOD_DOCUMENT] and each enabled method is appended, so byMessage(true) then
         * byAlbum(true) gives [2, 0, 1], which is also the order the rows are shown.
         */
        private ArrayList<Integer> allowedMethods = new ArrayList<>(3);

        public Builder() {
            // Sharing by documents is allowed by default
            allowedMethods.add(METHOD_DOCUMENT);
        }

        public Builder byMessage(boolean value) {
            if (value) {
                // The contains check keeps each method in the list at most once, however often it
                // is enabled.
                if (!allowedMethods.contains(METHOD_MESSAGE)) {
                    allowedMethods.add(METHOD_MESSAGE);
                }
            }
            else {
                // The Integer cast selects remove(Object); without it remove(int) would treat 0 as
                // an index and drop the first entry instead, which is METHOD_DOCUMENT in the
                // default list.
                allowedMethods.remove((Integer)METHOD_MESSAGE);
            }
            return this;
        }

        public Builder byAlbum(boolean value) {
            if (value) {
                if (!allowedMethods.contains(METHOD_ALBUM)) {
                    allowedMethods.add(METHOD_ALBUM);
                }
            }
            else {
                allowedMethods.remove((Integer)METHOD_ALBUM);
            }
            return this;
        }

        public Builder byDocuments(boolean value) {
            if (value) {
                if (!allowedMethods.contains(METHOD_DOCUMENT)) {
                    allowedMethods.add(METHOD_DOCUMENT);
                }
            }
            else {
                allowedMethods.remove((Integer)METHOD_DOCUMENT);
            }
            return this;
        }

        public ShareByDialog build() {
            Bundle args = new Bundle();
            // Nothing is checked here; an empty allowed list only fails later, in
            // ShareByDialog.onCreate.
            args.putIntegerArrayList(ARGS_KEY_ALLOWED_METHODS, allowedMethods);
            ShareByDialog dialog = new ShareByDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    public interface OnSharingMethodChosenListener {

        void onSharingMethodChosen(ShareByDialog caller, int method);
    }
}
