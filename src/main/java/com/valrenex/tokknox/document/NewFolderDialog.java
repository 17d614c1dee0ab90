/*
 * Asks the user for a new folder name and rejects names that contain a slash or that equal a name
 * already under the parent folder. newInstance copies the parent's child display names into the
 * arguments. onCreate takes them from the arguments or from saved state, and onSaveInstanceState
 * keeps them across recreation. A valid name goes to the host activity through
 * OnCreateNewFolderListener, and then the dialog dismisses itself.
 */
package com.valrenex.tokknox.document;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.ui.NonEmptyEditText;
import com.valrenex.tokknox.utils.Tree;

import java.util.ArrayList;

public class NewFolderDialog extends AppCompatDialogFragment {

    private static final String ARGS_KEY_SIBLINGS = "ArgsKey.siblings";

    private OnCreateNewFolderListener listener;
    /**
     * Display names of the parent's existing children; null when the parent had none, which turns
     * the duplicate check off.
     */
    private ArrayList<String> siblings;

    public static NewFolderDialog newInstance(@NonNull Tree.Node<DriveItem> parentFolder) {
        // Arguments stay null for a folder with no children, so onCreate leaves siblings null.
        Bundle args = null;
        if (parentFolder.hasChildren()) {
            ArrayList<String> siblings = new ArrayList<>();
            for (Tree.Node<DriveItem> item : parentFolder.getChildren()) {
                siblings.add(item.getData().getDisplayName());
            }
            args = new Bundle();
            args.putStringArrayList(ARGS_KEY_SIBLINGS, siblings);
        }
        NewFolderDialog frag = new NewFolderDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnCreateNewFolderListener, or this cast throws
        // ClassCastException when the dialog attaches.
        listener = (OnCreateNewFolderListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                siblings = args.getStringArrayList(ARGS_KEY_SIBLINGS);
            }
        }
        else {
            siblings = savedInstanceState.getStringArrayList(ARGS_KEY_SIBLINGS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when siblings is null, so a restored dialog again has no names to
        // compare against.
        if (siblings != null) {
            outState.putStringArrayList(ARGS_KEY_SIBLINGS, siblings);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_new_folder, null);

        final NonEmptyEditText name = (NonEmptyEditText) layout.findViewById(R.id.name);
        final TextView errMsg = (TextView) layout.findViewById(R.id.errorMessage);

        // The positive button gets no listener here; its handler is attached in onShow instead, so
        // a rejected name leaves the dialog open rather than letting AlertDialog dismiss it on
        // every click.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_new_folder_title)
                .setView(layout)
                .setPositiveButton(R.string.button_create, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // AlertDialog.getButton returns the button only once the dialog has been shown,
                // which is why the click handler is attached inside the show listener.
                alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A null result from validate leaves the dialog open and the error
                                // text unchanged.
                                String text = name.validate();
                                if (text != null) {
                                    // Do not allow folder names to contain the / character
                                    if (text.contains("/")) {
                                        errMsg.setText(R.string.dialog_new_folder_name_invalid);
                                        errMsg.setVisibility(View.VISIBLE);
                                    }
                                    // Do not allow folder names to be the same as its sibling
                                    else if (siblings != null && siblings.contains(text)) {
                                        // The match is exact and case-sensitive: with sibling
                                        // "Photos", typing "Photos" lands here but "photos" is
                                        // accepted.
                                        errMsg.setText(R.string.dialog_new_folder_name_taken);
                                        errMsg.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        errMsg.setVisibility(View.INVISIBLE);
                                        listener.onCreateNewFolder(NewFolderDialog.this, text);
                                        NewFolderDialog.this.dismiss();
                                    }
                                }
                            }
                        });
            }
        });
        return alertDialog;
    }

    public interface OnCreateNewFolderListener {

        void onCreateNewFolder(NewFolderDialog caller, @NonNull String name);
    }
}
