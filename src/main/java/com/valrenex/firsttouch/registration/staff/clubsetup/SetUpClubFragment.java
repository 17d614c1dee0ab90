/*
 * Runs a two-step club setup inside a child fragment container. The club input step is added
 * first. When all of the presenter's validations pass, a team input step replaces it, and both
 * transactions go on the child back stack. The fragment serves as the injected presenter's form:
 * each getter, setter and error call looks up the relevant child step by tag and forwards to it,
 * returning null or -1 when that step is absent. Child listeners are attached in onStart and
 * cleared in onStop, and presenter lifecycle calls are forwarded only if it implements
 * ActivityLifeCycleListener.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;
import com.valrenex.tokknox.utils.ProgressUtils;

public class SetUpClubFragment extends RoboFragment implements ClubSetupForm, ClubInputFragment.Listener, TeamInputFragment.Listener {

    private static final String FRAGMENT_TAG_CLUB_INPUT = "ClubInputFrag";
    private static final String FRAGMENT_TAG_TEAM_INPUT = "TeamInputFrag";

    private static final String ARGS_KEY_REGISTRATION_CODE = "ArgsKey.regCode";

    public interface Listener {
        void onSetUpCompleted(@NonNull SetUpClubFragment fragment);
    }

    /**
     * The registration code travels in the arguments Bundle so it is still available after the
     * fragment is recreated; onCreate refuses to run without it.
     */
    public static SetUpClubFragment newInstance(@NonNull String registrationCode) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY_REGISTRATION_CODE, registrationCode);

        SetUpClubFragment frag = new SetUpClubFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * Field-injected; it receives this form and the registration code in onViewCreated, each time
     * the view is created.
     */
    @Inject private ClubSetupFormPresenter presenter;
    private String registrationCode;

    private Listener listener;

    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    /**
     * The first back stack entry is the transaction that added the club step, so popping it would
     * remove that step and leave the container empty. With one entry this returns false and lets
     * the caller handle back; with two (the team step showing) it pops back to the club step.
     */
    public boolean handleBackPressed() {
        boolean handled = true;

        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            registrationCode = args.getString(ARGS_KEY_REGISTRATION_CODE);
        }

        // This also throws when arguments exist but lack the key, not only when there are no
        // arguments.
        if (registrationCode == null) {
            throw new UnsupportedOperationException("Missing registration code in fragment arguments");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes its own state into the same outState bundle, which it later
        // receives again through onCreate in onViewCreated.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onSaveInstanceState(outState);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_up_club, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The club step is added only on first creation. After recreation the child manager
        // restores the step and its back stack, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ClubInputFragment frag = ClubInputFragment.newInstance(presenter.getMajorCitySuggestions(),
                    presenter.getAvailableStates());
            frag.setListener(this);

            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(R.id.fragmentContainer, frag, FRAGMENT_TAG_CLUB_INPUT)
                    .addToBackStack(null)
                    .commit();
        }

        // Both are set before onCreate is forwarded, so the presenter already has its form and
        // code when it receives the saved state.
        presenter.setForm(this);
        presenter.setRegistrationCode(registrationCode);

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentManager fm = getChildFragmentManager();

        // Listener fields are not saved in the Bundle, so restored child instances start without
        // one; they are found by tag and reattached on every start.
        ClubInputFragment clubInputFragment = (ClubInputFragment)fm.findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (clubInputFragment != null) {
            clubInputFragment.setListener(this);
        }

        TeamInputFragment teamInputFragment = (TeamInputFragment)fm.findFragmentByTag(FRAGMENT_TAG_TEAM_INPUT);
        if (teamInputFragment != null) {
            teamInputFragment.setListener(this);
        }

        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onStart();
        }
    }

    @Override
    public void onStop() {
        // The presenter is stopped first, then listeners are cleared so child callbacks arriving
        // while stopped do not reach this fragment.
        if (presenter instanceof ActivityLifeCycleListener) {
            ((ActivityLifeCycleListener)presenter).onStop();
        }

        FragmentManager fm = getChildFragmentManager();

        ClubInputFragment clubInputFragment = (ClubInputFragment)fm.findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (clubInputFragment != null) {
            clubInputFragment.setListener(null);
        }

        TeamInputFragment teamInputFragment = (TeamInputFragment)fm.findFragmentByTag(FRAGMENT_TAG_TEAM_INPUT);
        if (teamInputFragment != null) {
            teamInputFragment.setListener(null);
        }

        super.onStop();
    }

    @Override
    public void onCitySuggestionSelected(@NonNull ClubInputFragment fragment, @NonNull String city) {
        presenter.onCitySuggestionSelected(this, city);
    }

    @Override
    public void onInputCompleted(@NonNull ClubInputFragment fragment, @NonNull String clubName, @NonNull String teamName, @NonNull String city, int selectedState) {
        // Every validation runs, with no early exit, so each field's error state is updated in one
        // pass. For example, an empty club name and a bad city both get their validate call,
        // proceed ends false, and the club step stays on screen.
        boolean proceed = true;

        if (!presenter.validateClubName(this, clubName))
            proceed = false;
        if (!presenter.validateTeamName(this, teamName))
            proceed = false;
        if (!presenter.validateCity(this, city))
            proceed = false;
        if (!presenter.validateState(this, selectedState))
            proceed = false;

        if (proceed) {
            ProgressUtils.dismissCurrentSnackbar(); // dismiss any error snackbar from validation

            // replace plus addToBackStack brings the back stack count to 2, which is what lets
            // handleBackPressed pop back to the club step.
            TeamInputFragment frag = TeamInputFragment.newInstance(presenter.getAvailableSportsType(),
                    presenter.getPresetSportsType());
            frag.setListener(this);

            getChildFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.fragmentContainer, frag, FRAGMENT_TAG_TEAM_INPUT)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onInputCompleted(@NonNull TeamInputFragment fragment, int sportsType) {
        ProgressUtils.dismissCurrentSnackbar(); // dismiss any error snackbar from validation

        presenter.onInputCompleted(this);
    }

    @Nullable
    @Override
    public String getClubName() {
        // Children are looked up by tag on each call instead of being held in a field, because
        // recreation replaces the child instances.
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        return frag != null ? frag.getClubName() : null;
    }

    @Override
    public void showClubNameError(boolean on, @Nullable String message) {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (frag != null) {
            frag.showClubNameError(on, message);
        }
    }

    @Nullable
    @Override
    public String getCity() {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        return frag != null ? frag.getCity() : null;
    }

    @Override
    public void setCity(@Nullable String city) {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (frag != null) {
            frag.setCity(city);
        }
    }

    @Override
    public int getSelectedState() {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        // -1 is returned when the club step cannot be found by tag.
        return frag != null ? frag.getSelectedState() : -1;
    }

    @Override
    public void setSelectedState(int index) {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (frag != null) {
            frag.setSelectedState(index);
        }
    }

    @Nullable
    @Override
    public String getTeamName() {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        return frag != null ? frag.getTeamName() : null;
    }

    @Override
    public void showTeamNameError(boolean on, @Nullable String message) {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (frag != null) {
            frag.showTeamNameError(on, message);
        }
    }

    @Override
    public void showCityError(boolean on, @Nullable String message) {
        ClubInputFragment frag = (ClubInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CLUB_INPUT);
        if (frag != null) {
            frag.showCityError(on, message);
        }
    }

    @Override
    public void showStateError(@NonNull String message) {
        // State errors are shown through ProgressUtils.showError on the activity with no
        // throwable, not inline on a child field like the other errors.
        ProgressUtils.showError(getActivity(), null, message);
    }

    @Override
    public int getSelectedSportsType() {
        TeamInputFragment frag = (TeamInputFragment)getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_TEAM_INPUT);
        return frag != null ? frag.getSelectedSportsType() : -1;
    }

    @Override
    public void showProgress(boolean on, @Nullable String message) {
        if (on) {
            // A null message is replaced with an empty string before the dialog is shown.
            ProgressUtils.showProgressDialog(this, message == null ? "" : message);
        } else {
            ProgressUtils.dismissProgressDialog(this);
        }
    }

    @Override
    public void showError(@NonNull String message, @Nullable Throwable error) {
        ProgressUtils.showError(getActivity(), error, message);
    }

    @Override
    public void dismiss() {
        // This only notifies the listener and does not remove the fragment; with no listener set,
        // the call does nothing.
        if (listener != null) {
            listener.onSetUpCompleted(this);
        }
    }
}
