/*
 * Shows an alert that there is no network, and offers to open the system Settings screen only when
 * some activity can handle the Settings intent.
 */
package com.valrenex.tokknox.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.valrenex.tokknox.R;

/**
 * When the device has no network connection, this can be shown.
 */
public class NetworkErrorDialogFragment extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Intent startSettings = new Intent(Settings.ACTION_SETTINGS);

        PackageManager packageManager = getActivity().getPackageManager();
        // queryIntentActivities returns an empty list when nothing handles the intent, and
        // starting it then would throw ActivityNotFoundException, so the Settings button is
        // offered only when at least one match exists.
        final boolean hasHandler = packageManager.queryIntentActivities(startSettings, 0).size() > 0;

        builder.setTitle(R.string.dialog_network_error_title)
                .setMessage(R.string.dialog_network_error_message);
        if(hasHandler)
            builder.setPositiveButton(R.string.dialog_network_error_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().startActivity(startSettings);
                }
            }).setNegativeButton(android.R.string.cancel, null);
        else
            builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
