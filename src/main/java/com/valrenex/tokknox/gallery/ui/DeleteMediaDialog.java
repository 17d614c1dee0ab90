/*
 * Asks the user to confirm deleting a given number of images, videos or documents. newInstance
 * validates its input and packs the title, message and button resource IDs, the count and the
 * media type into the fragment arguments. onCreate reads the count and media type back and throws
 * if either is missing. createBuilder then fills the base title and message formats with a plural
 * phrase chosen by media type.
 */
package com.valrenex.tokknox.gallery.ui;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.ui.AlertDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class DeleteMediaDialog extends AlertDialogFragment {

    private static final String ARGS_KEY_COUNT = "DeleteMediaDialog.count";

    /**
     * -1 means "not read yet"; onCreate throws if it is still -1 after reading the arguments.
     */
    private int count = -1;
    private String mediaType;

    public static DeleteMediaDialog newInstance(String mediaType, int count) {
        if (!(StringUtils.equalsIgnoreCase("image", mediaType)
                || StringUtils.equalsIgnoreCase("video", mediaType)
                || StringUtils.equalsIgnoreCase("doc", mediaType))) {
            throw new IllegalArgumentException("Unknown media type");
        }
        // Zero and negatives are rejected, so a stored count can never collide with the -1 marker.
        if (count <= 0)
            throw new IllegalArgumentException("Count must be positive");

        Bundle args = createArguments(
                R.string.dialog_delete_media_title,
                R.string.dialog_delete_media_confirm_message,
                android.R.string.ok,
                -1,
                android.R.string.cancel);
        args.putInt(ARGS_KEY_COUNT, count);
        args.putString("arg_media_type", mediaType);
        DeleteMediaDialog frag = new DeleteMediaDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key yields -1, which triggers the exception just below.
            count = args.getInt(ARGS_KEY_COUNT, -1);
            mediaType = args.getString("arg_media_type");
        }
        if (-1 == count)
            throw new IllegalArgumentException("Missing count from fragment arguments or saved instance state");
        if (null == mediaType)
            throw new IllegalArgumentException("Missing media type from fragment arguments or saved instance state");
    }

    @Override
    protected AlertDialog.Builder createBuilder(Bundle savedInstanceState) {
        AlertDialog.Builder builder = super.createBuilder(savedInstanceState);

        int titleQuantityResId;
        int msgQuantityResId;
        // Any type other than image or video uses the generic item plurals; newInstance leaves
        // only "doc" for that case.
        if (StringUtils.equalsIgnoreCase("image", mediaType)) {
            titleQuantityResId = R.plurals.numberOfPhotos;
            msgQuantityResId = R.plurals.referenceToPhotos;
        } else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
            titleQuantityResId = R.plurals.numberOfVideos;
            msgQuantityResId = R.plurals.referenceToVideos;
        } else {
            titleQuantityResId = R.plurals.numberOfItems;
            msgQuantityResId = R.plurals.referenceToItems;
        }

        // titleResId and msgResId come from the base class. count is passed twice: once to pick
        // the plural form and once as the format argument. For example, an image count of 3 picks
        // the plural form of numberOfPhotos for 3 and fills it in with 3.
        builder.setTitle(String.format(getString(titleResId),
                getResources().getQuantityString(titleQuantityResId, count, count)))
                .setMessage(String.format(getString(msgResId),
                        getResources().getQuantityString(msgQuantityResId, count, count)));

        return builder;
    }
}
