/*
 * A dialog fragment that lets the user pick a folder in a drive and passes its full path to the
 * hosting activity. newInstance stores the drive content as JSON in the fragment arguments.
 * onCreate rebuilds the content from that JSON, chooses the browsing root and creates a
 * BrowseFolderAdapter, moving it to the saved folder when the dialog is recreated. onCreateDialog
 * puts the adapter in a ListView whose clicks navigate up or into folders, and OK reports the
 * folder currently shown. The hosting activity must implement OnFolderChosenListener, because
 * onAttach casts it.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.drive.model.DriveItem;
import com.valrenex.tokknox.drive.model.DriveUtils;
import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.utils.Tree;

import org.apache.commons.lang3.StringUtils;

/**
 * An alert dialog for choosing a folder.
 */

public class ChooseFolderDialog extends AppCompatDialogFragment {

    /**
     * folderPath is the DriveUtils full path of the folder on display when OK was pressed.
     */
    public interface OnFolderChosenListener {
        void onFolderChosen(ChooseFolderDialog dialog, String folderPath);
    }

    private static final String ARGS_KEY_DRIVE_CONTENT = "ArgsKey.driveContent";
    private static final String ARGS_KEY_ROOT_FOLDER_PATH = "ArgsKey.rootPath";
    private static final String ARGS_KEY_DRIVE_NAME_RES_ID = "ArgsKey.driveNameResId";

    private OnFolderChosenListener onFolderChosenListener;
    private BrowseFolderAdapter adapter;

    /**
     * Create a new instance.
     *
     * @param driveNameResId the string resource id for the drive name of this dialog
     * @param driveContent   the drive content to navigate
     * @param rootFolderPath the root folder's full path, null if looking for any folder
     * @return the new dialog
     */
    public static ChooseFolderDialog newInstance(int driveNameResId, @NonNull DriveContent driveContent,
                                                 String rootFolderPath) {
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_DRIVE_NAME_RES_ID, driveNameResId);
        // Serializing to a JSON string lets the content survive with the arguments when the
        // fragment is recreated.
        args.putString(ARGS_KEY_DRIVE_CONTENT, GsonFactory.obtain().toJson(driveContent));
        // Only paths starting with "/" are kept. A null or relative path stores nothing, so
        // onCreate browses from the drive's own root.
        if (StringUtils.startsWith(rootFolderPath, "/")) {
            args.putString(ARGS_KEY_ROOT_FOLDER_PATH, rootFolderPath);
        }

        ChooseFolderDialog frag = new ChooseFolderDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement the listener fails here with a ClassCastException.
        onFolderChosenListener = (OnFolderChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String json = null;
        String rootFolderPath = null;
        // The -1 only remains when there are no arguments, and in that case the json check below
        // throws first.
        int driveNameResId = -1;

        // Get the drive content from arguments
        Bundle args = getArguments();
        if (args != null) {
            json = args.getString(ARGS_KEY_DRIVE_CONTENT);
            rootFolderPath = args.getString(ARGS_KEY_ROOT_FOLDER_PATH);
            driveNameResId = args.getInt(ARGS_KEY_DRIVE_NAME_RES_ID);
        }

        // The content comes only from the arguments, so a fragment created without newInstance
        // fails here.
        if (json == null) {
            throw new IllegalArgumentException("Missing drive content from fragment arguments or saved instance state");
        }

        // Restore the drive content
        DriveContent driveContent = GsonFactory.obtain().fromJson(json, DriveContent.class);
        // Runs the model's post-deserialization step before the tree is queried below.
        driveContent.onDeserializedFromJson();

        Tree.Node<DriveItem> rootFolder;
        // Set the root node
        if (rootFolderPath != null) {
            // With a root path, browsing starts at the node buildFolder returns, and the up row
            // never leads above it.
            rootFolder = driveContent.buildFolder(rootFolderPath, null);
        } else {
            rootFolder = driveContent.getRoot();
        }

        adapter = new BrowseFolderAdapter(driveNameResId, driveContent, rootFolder);

        // The adapter first shows root, and restoring then moves it to the saved folder; it throws
        // if that folder cannot be found.
        if (savedInstanceState != null) {
            // Restore the state
            adapter.restoreInstanceState(savedInstanceState);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The up row has its own view type, so it is recognised by type rather than by
                // position.
                if (BrowseFolderAdapter.VIEW_TYPE_UP_BUTTON == adapter.getItemViewType(position)) {
                    // Browse to the parent folder
                    Tree.Node<DriveItem> parentNode = adapter.getCurrentFolder().getParent();
                    adapter.setCurrentFolder(parentNode);
                } else {
                    // Browse to the clicked folder
                    adapter.setCurrentFolder((Tree.Node<DriveItem>) adapter.getItem(position));
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_choose_folder_title).setView(listView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Notify the activity
                        onFolderChosenListener.onFolderChosen(ChooseFolderDialog.this,
                                DriveUtils.getFullPath(adapter.getCurrentFolder()));
                    }
                }).setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter writes its current path into the same Bundle that onCreate receives later.
        super.onSaveInstanceState(outState);

        // Save the state
        adapter.saveInstanceState(outState);
    }
}
