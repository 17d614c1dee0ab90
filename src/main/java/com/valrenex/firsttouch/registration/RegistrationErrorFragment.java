/*
 * Shows a registration error screen whose message comes either as literal text or as a string
 * resource id. Each of the two factories stores its value in the arguments bundle, and
 * onViewCreated reads it back and prefers the text over the resource. The options menu is enabled
 * in onActivityCreated, and its help item opens the feedback screen.
 */
package com.valrenex.firsttouch.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrenex.tokknox.support.SendFeedbackActivity;

import roboguice.fragment.RoboFragment;

public class RegistrationErrorFragment extends RoboFragment {

    private static final String ARGS_KEY_ERROR_MSG_RES_ID = "ArgsKey.errMsgResId";
    private static final String ARGS_KEY_ERROR_MSG_STRING = "ArgsKey.errMsgStr";
    /**
     * -1 means no resource id was given; the same value is the getInt default below, so a fragment
     * built from text keeps -1 here.
     */
    private int errorMsgResId = -1;
    private String errorMsgStr;

    public RegistrationErrorFragment() {
    }

    /**
     * Stores the message under the string key, which onViewCreated checks before the resource key.
     */
    public static RegistrationErrorFragment newInstance(@NonNull String errorMessage) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_ERROR_MSG_STRING, errorMessage);
        RegistrationErrorFragment frag = new RegistrationErrorFragment();
        frag.setArguments(args);
        return frag;
    }

    public static RegistrationErrorFragment newInstance(@StringRes int errorMessage) {
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_ERROR_MSG_RES_ID, errorMessage);
        RegistrationErrorFragment frag = new RegistrationErrorFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_error, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.fragment_registration_error_title);

        final Bundle args = getArguments();
        // Arguments are null only when the public constructor is used without a factory; the
        // fields then keep their defaults and the text view keeps whatever the layout sets.
        if (null != args) {
            errorMsgStr = args.getString(ARGS_KEY_ERROR_MSG_STRING);
            errorMsgResId = args.getInt(ARGS_KEY_ERROR_MSG_RES_ID, -1);
        }

        final TextView errorMsg = (TextView) view.findViewById(R.id.errorMessage);
        // Text wins over a resource id. For example, newInstance(R.string.x) leaves errorMsgStr
        // null and errorMsgResId equal to x, so the second branch runs. If both are missing,
        // nothing is set.
        if (null != errorMsgStr) {
            errorMsg.setText(errorMsgStr);
        } else if (-1 != errorMsgResId) {
            errorMsg.setText(errorMsgResId);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never invoked and the help item never appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        // Only the help item is consumed here. Every other item goes to the superclass, whose
        // return value decides whether it counts as handled.
        if (R.id.action_help == item.getItemId()) {
            startActivity(new Intent(getActivity(), SendFeedbackActivity.class));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
