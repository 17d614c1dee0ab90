/*
 * Second setup step: shows a spinner of sports types built from the argument array, preselects the
 * preset index on first creation, and reports the chosen position to its listener when the Done
 * menu action is tapped. The adapter is built in onCreate, and the fragment throws there if the
 * array argument is missing.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.analytics.AnalyticsHelper;
import com.valrenex.tokknox.roboguice.fragment.RoboFragment;

import org.apache.commons.lang3.StringUtils;

public class TeamInputFragment extends RoboFragment {

    private static final String ARGS_KEY_SPORTS_TYPES = "ArgsKey.sportsTypes";
    private static final String ARGS_KEY_PRESET_SPORTS_TYPE = "ArgsKey.presetType";

    public interface Listener {
        void onInputCompleted(@NonNull TeamInputFragment fragment, int sportsType);
    }

    public static TeamInputFragment newInstance(@NonNull String[] sportsTypes, int presetType) {
        // The preset must index into the array. With three types, 0 to 2 are accepted, while -1 or
        // 3 throws before any Bundle is built.
        if (presetType < 0 || presetType >= sportsTypes.length) {
            throw new IllegalArgumentException("preset type out of range");
        }

        Bundle args = new Bundle();
        args.putStringArray(ARGS_KEY_SPORTS_TYPES, sportsTypes);
        args.putInt(ARGS_KEY_PRESET_SPORTS_TYPE, presetType);

        TeamInputFragment frag = new TeamInputFragment();
        frag.setArguments(args);

        return frag;
    }

    private Listener listener;

    private ArrayAdapter<CharSequence> sportsTypeAdapter;

    private Spinner sportsType;

    public void setListener(@Nullable Listener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String[] arr = args.getStringArray(ARGS_KEY_SPORTS_TYPES);
            if (arr != null) {
                setAvailableSportsType(arr);
            }
        }

        // The adapter is set only when the array argument exists, so a null adapter here means the
        // arguments lacked it.
        if (sportsTypeAdapter == null) {
            throw new UnsupportedOperationException("Missing sports types in fragment arguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The screen view is recorded only on first creation, not after recreation, and only when
        // the session role equals "staff" ignoring case.
        if (savedInstanceState == null && StringUtils.equalsIgnoreCase("staff",
                RegistrationSession.getCurrent().getRole())) {
            AnalyticsHelper.recordScreenView(getActivity(), "Coach Team Info", "Self Reg");
        }

        getActivity().setTitle(R.string.fragment_team_input_title);

        sportsType = (Spinner)view.findViewById(R.id.sportsType);
        sportsType.setAdapter(sportsTypeAdapter);

        // The preset is applied only on first creation, so a restored spinner keeps its own saved
        // selection. Passing false selects without animation.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                // The default of -1 skips selection when the key is missing.
                int index = args.getInt(ARGS_KEY_PRESET_SPORTS_TYPE, -1);
                if (index >= 0) {
                    sportsType.setSelection(index, false);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Done item from R.menu.simple_done appears only after options menu support is turned
        // on here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_done == item.getItemId()) {
            onDone();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the spinner directly, so this is only valid after onViewCreated has assigned it.
     * Because the adapter is filled in array order, the position is the index into the sportsTypes
     * argument.
     */
    public int getSelectedSportsType() {
        return sportsType.getSelectedItemPosition();
    }

    private void setAvailableSportsType(@NonNull String[] types) {
        // Runs from onCreate, where getActivity() supplies the context for the adapter.
        sportsTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        sportsTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sportsTypeAdapter.addAll(types);
    }

    private void onDone() {
        // Tapping Done is ignored while no listener is set, for example after the parent clears it
        // in onStop.
        if (listener != null) {
            listener.onInputCompleted(this, getSelectedSportsType());
        }
    }
}
