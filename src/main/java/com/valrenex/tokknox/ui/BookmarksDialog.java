/*
 * A DialogFragment that builds an AlertDialog list from the adapter given through setListAdapter
 * and passes the tapped row's position to the hosting activity.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import com.valrenex.tokknox.coreui.R;

/**
 * Lists the browser's bookmarks; the one picked goes to the hosting activity, which must
 * implement OnBookmarkSelectedListener.
 */
public class BookmarksDialog extends DialogFragment {

    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(int position);
    }

    /**
     * Must be set before the dialog is created. It isn't saved with the fragment's state, so after
     * recreation it is null unless set again.
     */
    private ListAdapter adapter;

    public void setListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_bookmarks_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnBookmarkSelectedListener) getActivity()).onBookmarkSelected(which);
                    }
                })
                .create();
    }
}
