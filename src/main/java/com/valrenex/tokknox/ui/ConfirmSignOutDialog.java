/*
 * Builds a sign-out choice dialog whose list items map by position to the three DecisionListener
 * callbacks, with an optional custom title and an optional Settings entry. newInstance stores the
 * title and the settings flag in the arguments. onCreate reads them from the arguments on first
 * creation or from the saved state afterwards, and onSaveInstanceState writes them back under the
 * same keys. onAttach takes the hosting activity as the listener, so the activity must implement
 * DecisionListener.
 */
package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;

import com.valrenex.tokknox.R;

public class ConfirmSignOutDialog extends AppCompatDialogFragment {

    /**
     * Keys shared by the arguments and the saved state bundle, so onCreate reads both sources with
     * the same names.
     */
    private static final String ARGS_TITLE = "ConfirmSignOutDialog.title";
    private static final String ARGS_SHOW_SETTINGS = "ArgsKey.showSettings";

    /**
     * Listener for the option chosen in the dialog.
     */
    public interface DecisionListener {
        void onSwitchOrganization(ConfirmSignOutDialog dialog);

        void onSignOut(ConfirmSignOutDialog dialog);

        void onSettings(ConfirmSignOutDialog dialog);
    }

    /**
     * Set only in onAttach from the activity, and the click handler calls it without a null check.
     */
    private DecisionListener listener;

    private String title;
    private boolean showSettings;

    /** 
     * Prepares an instance.
     * 
     * @param title  Optional text to be used as title. The default title will be used if this is <code>null</code> or 
     *               empty string.
     * @param showSettings  Whether to show the Settings option.
     *
     * @return  A DialogFragment instance to show.
     */
    public static ConfirmSignOutDialog newInstance(String title, boolean showSettings) {
        Bundle args = new Bundle();
        args.putBoolean(ARGS_SHOW_SETTINGS, showSettings);
        // A null title is left out of the bundle, so getString later returns null and
        // onCreateDialog falls back to the default title.
        if(title != null) {
            args.putString(ARGS_TITLE, title);
        }

        ConfirmSignOutDialog frag = new ConfirmSignOutDialog();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement DecisionListener.
        listener = (DecisionListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            // If we're being created for the first time, get the info passed in the arguments.
            Bundle args = getArguments();
            if(args != null) {
                title = args.getString(ARGS_TITLE);
                showSettings = args.getBoolean(ARGS_SHOW_SETTINGS);
            }
        } else {
            title = savedInstanceState.getString(ARGS_TITLE);
            showSettings = savedInstanceState.getBoolean(ARGS_SHOW_SETTINGS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARGS_TITLE, title);
        outState.putBoolean(ARGS_SHOW_SETTINGS, showSettings);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] choices = getResources().getStringArray(R.array.dialog_sign_out_choices);
        // Drops the last entry of the array, so Settings must be last in it. With three entries
        // only positions 0 and 1 remain, and the onSettings branch is never reached.
        if(!showSettings) {
            String[] newChoices = new String[choices.length - 1];
            for(int i = 0; i < newChoices.length; i++) {
                newChoices[i] = choices[i];
            }
            choices = newChoices;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // TextUtils.isEmpty treats both null and an empty string as missing, so either one gives
        // the default title string.
        builder.setTitle(TextUtils.isEmpty(title) ? getResources().getString(R.string.dialog_sign_out_title) : title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions follow the order of the choices array: 0 switches
                        // organization, 1 signs out and 2 opens settings.
                        if(which == 0) {
                            listener.onSwitchOrganization(ConfirmSignOutDialog.this);
                        } else if(1 == which) {
                            listener.onSignOut(ConfirmSignOutDialog.this);
                        } else if(2 == which) {
                            listener.onSettings(ConfirmSignOutDialog.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

}
