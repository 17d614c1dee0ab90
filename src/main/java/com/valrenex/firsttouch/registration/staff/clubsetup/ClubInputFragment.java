/*
 * Collects a club name, team name, city and state on one screen and hands them to a Listener.
 * newInstance stores the city suggestions and state names in the arguments. onCreate turns them
 * into adapters and throws if either array is absent, and onViewCreated binds the views and
 * attaches those adapters. Picking a city from the autocomplete dropdown, or pressing the done
 * menu action, hides the keyboard and calls the listener. The listener then reads fields, sets
 * city and state, and flags errors through the public methods.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.analytics.AnalyticsHelper;

import org.apache.commons.lang3.StringUtils;

import roboguice.fragment.RoboFragment;

/**
 * Registers itself as the city dropdown's item-click listener, so onItemClick runs when a
 * suggestion is picked.
 */
public class ClubInputFragment extends RoboFragment implements AdapterView.OnItemClickListener {
    private static final String ARGS_KEY_CITY_SUGGESTIONS = "ArgsKey.city";
    private static final String ARGS_KEY_STATES = "ArgsKey.states";

    /**
     * Callbacks for the host; state in onInputCompleted is the spinner position, not a state name.
     */
    public interface Listener {
        void onCitySuggestionSelected(@NonNull ClubInputFragment fragment, @NonNull String city);
        void onInputCompleted(@NonNull ClubInputFragment fragment, @NonNull String clubName,
                              @NonNull String teamName, @NonNull String city, int state);
    }

    private TextInputLayout clubNameLayout;
    private EditText clubNameInput;
    private TextInputLayout teamNameLayout;
    private EditText teamNameInput;
    private TextInputLayout cityLayout;
    private AutoCompleteTextView city;
    private Spinner state;

    /**
     * May stay null; both callbacks are then skipped, though the keyboard is still hidden.
     */
    private Listener listener;

    /**
     * Built in onCreate, before any view exists, and attached to the views in onViewCreated.
     */
    private ArrayAdapter<CharSequence> cityAdapter;
    private ArrayAdapter<CharSequence> stateAdapter;

    /**
     * Both arrays are required: onCreate throws UnsupportedOperationException if either is missing
     * from the arguments.
     */
    public static ClubInputFragment newInstance(@NonNull String[] citySuggestions, @NonNull String[] states) {
        Bundle args = new Bundle();
        args.putStringArray(ARGS_KEY_CITY_SUGGESTIONS, citySuggestions);
        args.putStringArray(ARGS_KEY_STATES, states);
        ClubInputFragment frag = new ClubInputFragment();
        frag.setArguments(args);
        return frag;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String[] dataSource = args.getStringArray(ARGS_KEY_CITY_SUGGESTIONS);
            if (dataSource != null) {
                setMajorCitySuggestions(dataSource);
            }
            dataSource = args.getStringArray(ARGS_KEY_STATES);
            if (dataSource != null) {
                setAvailableStates(dataSource);
            }
        }
        // Runs even when getArguments() is null, so a fragment not made through newInstance fails
        // here rather than later in onViewCreated.
        if (cityAdapter == null) {
            throw new UnsupportedOperationException("Missing city suggestions in fragment arguments");
        } else if (stateAdapter == null) {
            throw new UnsupportedOperationException("Missing states in fragment arguments");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_club_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null savedInstanceState means first creation, so the screen view is recorded once and
        // not again after recreation, and only for the staff role compared case-insensitively.
        if (savedInstanceState == null) {
            RegistrationSession regSession = RegistrationSession.getCurrent();
            if (StringUtils.equalsIgnoreCase("staff", regSession.getRole())) {
                AnalyticsHelper.recordScreenView(getActivity(), "Coach Club Info", "Self Reg");
            }
        }

        getActivity().setTitle(R.string.fragment_club_input_greeting);

        clubNameLayout = (TextInputLayout) view.findViewById(R.id.clubNameLayout);
        clubNameInput = (EditText) view.findViewById(R.id.clubName);
        teamNameLayout = (TextInputLayout) view.findViewById(R.id.teamNameLayout);
        teamNameInput = (EditText) view.findViewById(R.id.teamName);
        cityLayout = (TextInputLayout) view.findViewById(R.id.cityLayout);
        city = (AutoCompleteTextView) view.findViewById(R.id.city);
        // Threshold 1 shows matching suggestions as soon as one character is typed.
        city.setAdapter(cityAdapter);
        city.setOnItemClickListener(this);
        city.setThreshold(1);
        state = (Spinner) view.findViewById(R.id.state);
        state.setAdapter(stateAdapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the done action is never added to the menu, and onDone can't be reached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.simple_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        // Only the done action is handled here; any other item goes to the superclass.
        if (R.id.action_done == item.getItemId()) {
            onDone();
            rc = true;
        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @NonNull
    public String getClubName() {
        return clubNameInput.getText().toString();
    }

    @NonNull
    public String getTeamName() {
        return teamNameInput.getText().toString();
    }

    /**
     * on false clears the error; on true with a null msg it is cleared too, since TextInputLayout
     * treats a null error as none. The team and city variants follow the same rule.
     */
    public void showClubNameError(boolean on, @Nullable String msg) {
        if (on) {
            clubNameLayout.setError(msg);
        } else {
            clubNameLayout.setError(null);
        }
    }

    public void showTeamNameError(boolean on, @Nullable String msg) {
        if (on) {
            teamNameLayout.setError(msg);
        } else {
            teamNameLayout.setError(null);
        }
    }

    public void showCityError(boolean on, @Nullable String msg) {
        if (on) {
            cityLayout.setError(msg);
        } else {
            cityLayout.setError(null);
        }
    }

    @NonNull
    public String getCity() {
        return city.getText().toString();
    }

    public void setCity(@Nullable String cityName) {
        // The item-click listener is removed around setText and put back afterwards, leaving it
        // attached to this fragment on return.
        city.setOnItemClickListener(null);
        city.setText(cityName);
        city.setOnItemClickListener(this);
    }

    private void setMajorCitySuggestions(@NonNull String[] citySuggestions) {
        // The dropdown item layout serves as the autocomplete row; a new adapter replaces any
        // earlier one.
        cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        cityAdapter.addAll(citySuggestions);
    }

    public int getSelectedState() {
        // A position in stateAdapter, or Spinner's INVALID_POSITION (-1) when nothing is selected.
        return state.getSelectedItemPosition();
    }

    public void setSelectedState(int position) {
        // true animates the change to the new position.
        state.setSelection(position, true);
    }

    private void setAvailableStates(@NonNull String[] states) {
        // The closed spinner uses the plain item layout and the open list the dropdown layout.
        stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateAdapter.addAll(states);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        hideSoftKeyboard();
        if (listener != null) {
            // getItem reads the adapter's current filtered list, which is what the dropdown
            // showed, so position picks the tapped suggestion; the cast holds because the items
            // came from a String array.
            listener.onCitySuggestionSelected(this, (String) cityAdapter.getItem(position));
        }
    }

    private void onDone() {
        // Passes the raw field text unvalidated; checking it is left to the listener.
        hideSoftKeyboard();
        if (listener != null) {
            listener.onInputCompleted(this, getClubName(), getTeamName(), getCity(), getSelectedState());
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The club name field's window token names the window whose keyboard is hidden; flag 0
        // requests no extra options.
        imm.hideSoftInputFromWindow(clubNameInput.getWindowToken(), 0);
    }
}
