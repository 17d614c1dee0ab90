/*
 * Password-change screen for the registration flow that reuses ChangePasswordFragment but supplies
 * its own layout, title and a DualPasswordUpdater primed with the password the user registered
 * with. The initial password travels in the fragment arguments, so the fragment has to be built
 * through newInstance.
 */
package com.valrenex.firsttouch.registration.staff.password;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.settings.password.ChangePasswordFragment;
import com.valrenex.tokknox.settings.password.PasswordUpdater;

import roboguice.RoboGuice;

public class UpdatePasswordFragment extends ChangePasswordFragment {

    private static final String ARGS_KEY_INITIAL_PASSWORD = "ArgsKey.initPwd";

    /**
     * Keeping the password in the arguments, not a field, lets it survive the framework
     * re-creating the fragment.
     */
    public static UpdatePasswordFragment newInstance(@NonNull String initialPassword) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_INITIAL_PASSWORD, initialPassword);

        UpdatePasswordFragment frag = new UpdatePasswordFragment();
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The screen view is recorded only on first creation, not when the view is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            AnalyticsHelper.recordScreenView(getActivity(), "Coach Change Password", "Self Reg");
        }
        return inflater.inflate(R.layout.fragment_update_registration_password, container, false);
    }

    @Override
    public void onViewCreated(View layout, Bundle savedInstanceState) {
        super.onViewCreated(layout, savedInstanceState);

        getActivity().setTitle(R.string.fragment_update_registration_password_title);
    }

    @NonNull
    @Override
    protected PasswordUpdater createPasswordUpdater() {
        String initialPassword = null;
        Bundle args = getArguments();
        if (args != null) {
            initialPassword = args.getString(ARGS_KEY_INITIAL_PASSWORD);
        }

        // Without an initial password the updater could not log in, so a fragment built without
        // newInstance fails here rather than mid-flow.
        if (initialPassword == null) {
            throw new UnsupportedOperationException("Missing initial password from fragment arguments");
        }

        // The activity's RoboGuice injector fills in the Context, UserApi and AdminApi constructor
        // arguments.
        DualPasswordUpdater updater = RoboGuice.getInjector(getActivity()).getInstance(DualPasswordUpdater.class);
        updater.setInitialPassword(initialPassword);

        return updater;
    }
}
