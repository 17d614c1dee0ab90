/*
 * Edits an existing calendar event by adding an event-type spinner, opponent and uniform pickers
 * and RSVP defaults to the base update screen. Opponent and uniform are chosen in a separate
 * activity, returned through onActivityResult and kept across recreation through the saved-state
 * bundle. fillInEventDetails copies the stored event into these views. onDone writes the category,
 * the extras and, for the team calendar only, the RSVP settings back into the event before handing
 * over to the base class. Spinner selections drive which fields are visible and the RSVP default,
 * and keepRsvpPosition lets the first report after loading leave the stored RSVP value alone.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valrenex.gps.calendar.database.GpsCalendarContract;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.AutoSavedStringsActivity;
import com.valrenex.tokknox.calendar.UpdateEventFragment;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class GpsUpdateEventFragment extends UpdateEventFragment {
    /**
     * Request codes tell the two chooser results apart in onActivityResult; any other code is
     * passed to the base class.
     */
    private static final int REQ_CODE_CHOOSE_OPPONENT = 21;
    private static final int REQ_CODE_CHOOSE_UNIFORM = 22;

    private static final String STATE_KEY_OPPONENT = "StateKey.opponent";
    private static final String STATE_KEY_UNIFORM = "StateKey.uniform";
    /**
     * Holds the spinner position across recreation; initUI restores it only after the adapter has
     * been attached.
     */
    public static final String STATE_KEY_SELECTED_EVENT_TYPE_POS = "StateKey.selectedEventTypePos";

    private View opponentContainer;
    private Button opponentBtn;
    /**
     * Stays null until a value is chosen or restored; null makes fillInEventDetails fall back to
     * the event's stored extra.
     */
    private String opponent;

    private View uniformContainer;
    private Button uniformBtn;
    private String uniform;

    private Spinner eventTypes;
    // Position selected from the stored event; its first report keeps the stored RSVP setting.
    private int keepRsvpPosition = -1;


    /**
     * Use this factory method to create a GpsUpdateEventFragment.
     *
     * @return A new instance of fragment GpsUpdateEventFragment for the given event.
     */
    public static GpsUpdateEventFragment newInstance(String eventId, int calendarColor)
    {
        // A null ID is rejected before any arguments are built.
        if(null == eventId)
            throw new IllegalArgumentException("Must supply the ID of the event");

        Bundle args = new Bundle();
        args.putString("FragArgKeys.EventId", eventId);
        args.putInt("IntentKey.calendarColor", calendarColor);

        GpsUpdateEventFragment updateFrag = new GpsUpdateEventFragment();
        updateFrag.setArguments(args);
        return updateFrag;
    }

    /**
     * Positions 0, 1 and 4 (Home Game, Away Game and Tournament in onDone) show opponent and
     * uniform and default RSVP on. Position 2 hides both with RSVP on, and every other position
     * hides both with RSVP off. The default is skipped once when the position equals
     * keepRsvpPosition.
     */
    private AdapterView.OnItemSelectedListener eventTypeChangeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final boolean applyRsvpDefault = position != keepRsvpPosition;
            // Cleared on every report, so only the first report after loading is exempt; a later
            // pick of position 3 still unchecks RSVP.
            keepRsvpPosition = -1;
            if(0 == position || 1 == position || 4 == position) {
                opponentContainer.setVisibility(View.VISIBLE);
                uniformContainer.setVisibility(View.VISIBLE);
                if(applyRsvpDefault)
                    rsvp.setChecked(true);
            }
            else if(2 == position){
                // practice/training
                opponentContainer.setVisibility(View.GONE);
                uniformContainer.setVisibility(View.GONE);
                if(applyRsvpDefault)
                    rsvp.setChecked(true);
            }
            else {
                // meeting and others
                opponentContainer.setVisibility(View.GONE);
                uniformContainer.setVisibility(View.GONE);
                if(applyRsvpDefault)
                    rsvp.setChecked(false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Unlike onItemSelected, this ignores keepRsvpPosition and always checks RSVP.
            opponentContainer.setVisibility(View.GONE);
            uniformContainer.setVisibility(View.GONE);
            rsvp.setChecked(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys are absent when the value was null at save time, so the fields come back as null in
        // that case.
        if (savedInstanceState != null) {
            opponent = savedInstanceState.getString(STATE_KEY_OPPONENT);
            uniform = savedInstanceState.getString(STATE_KEY_UNIFORM);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(null != opponent)
            outState.putString(STATE_KEY_OPPONENT, opponent);
        if(null != uniform)
            outState.putString(STATE_KEY_UNIFORM, uniform);

        // Uses the eventTypes spinner created in initUI; with no selection this stores
        // INVALID_POSITION, which initUI then ignores.
        outState.putInt(STATE_KEY_SELECTED_EVENT_TYPE_POS, eventTypes.getSelectedItemPosition());
    }

    @Override
    protected void initUI(View layout, Bundle savedInstanceState) {
        super.initUI(layout, savedInstanceState);

        opponentContainer = layout.findViewById(R.id.opponentContainer);
        opponentBtn = (Button)opponentContainer.findViewById(R.id.opponentText);
        // The text may be null on a fresh start; fillInEventDetails fills it in later from the
        // event.
        opponentBtn.setText(opponent);
        opponentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser gets the content URI of the teams table as its data category and
                // sends its pick back under "Extras.chosenString".
                startActivityForResult(new Intent(getActivity(), AutoSavedStringsActivity.class)
                        .putExtra("Extras.activityTitleResId", R.string.fragment_choose_opponent_title)
                        .putExtra("Extras.layoutResId", R.layout.fragment_choose_opponent)
                        .putExtra("Extras.dataCategory", GpsCalendarContract.Teams.getContentUri(getActivity()).toString())
                        .putExtra("Extras.dataName", "Name"),
                        REQ_CODE_CHOOSE_OPPONENT);
            }
        });

        uniformContainer = layout.findViewById(R.id.uniformContainer);
        uniformBtn = (Button)uniformContainer.findViewById(R.id.uniformText);
        uniformBtn.setText(uniform);
        uniformBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), AutoSavedStringsActivity.class)
                        .putExtra("Extras.activityTitleResId", R.string.fragment_choose_uniform_title)
                        .putExtra("Extras.layoutResId", R.layout.fragment_choose_uniform)
                        .putExtra("Extras.dataCategory", GpsCalendarContract.Uniforms.getContentUri(getActivity()).toString())
                        .putExtra("Extras.dataName", "Name"),
                        REQ_CODE_CHOOSE_UNIFORM);
            }
        });

        String[] eventTypesVals = getResources().getStringArray(R.array.fragment_new_event_preset_titles);
        // Room for one extra item: the "others" entry is appended last, so presets take indices 0
        // to n-1 and "others" takes index n.
        ArrayList<String> eventTypesValsList = new ArrayList<>(eventTypesVals.length+1);
        for(String s : eventTypesVals)
            eventTypesValsList.add(s);
        eventTypesValsList.add(getString(R.string.fragment_new_event_event_title_others));

        ArrayAdapter<String> eventTypesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, eventTypesValsList);
        eventTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventTypes = (Spinner)layout.findViewById(R.id.eventTypes);
        eventTypes.setAdapter(eventTypesAdapter);

        eventTypes.setOnItemSelectedListener(eventTypeChangeListener);

        if(null != savedInstanceState) {
            // The listener is already attached, so the restored position passes through it with
            // keepRsvpPosition at -1 and the RSVP default applies.
            int pos = savedInstanceState.getInt(STATE_KEY_SELECTED_EVENT_TYPE_POS, AdapterView.INVALID_POSITION);
            if(AdapterView.INVALID_POSITION != pos)
                eventTypes.setSelection(pos);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

            case REQ_CODE_CHOOSE_OPPONENT:
                if(Activity.RESULT_OK == resultCode) {
                    // Storing the pick in the field as well as the button lets saved state and
                    // fillInEventDetails prefer it over the stored extra.
                    opponent = data.getStringExtra("Extras.chosenString");
                    opponentBtn.setText(opponent);
                }
                break;

            case REQ_CODE_CHOOSE_UNIFORM:
                if(Activity.RESULT_OK == resultCode) {
                    uniform = data.getStringExtra("Extras.chosenString");
                    uniformBtn.setText(uniform);
                }
                break;
        }
    }

    @Override
    protected void fillInEventDetails() {
        super.fillInEventDetails();

        // A value chosen before recreation wins over the event's stored extra, so reloading the
        // details doesn't overwrite it.
        if(null != opponent)
            opponentBtn.setText(opponent);
        else
            opponentBtn.setText((String)event.getExtra("X-PGN-OPPOSINGTEAM"));

        if(null != uniform)
            uniformBtn.setText(uniform);
        else
            uniformBtn.setText((String)event.getExtra("X-PGN-DRESSCODE"));

        // The category is compared case-sensitively with the displayed spinner titles.
        String s = event.getCategory();
        boolean found = false;

        // The final "others" entry is excluded from the search. With 5 presets plus "others" there
        // are 6 items and numTypes is 5, so a category with no match leaves i at 5.
        final int numTypes = eventTypes.getCount()- 1;
        int i = 0;
        // Stops at the matching preset, or at the last ("others") entry when none matches
        for(; !found && i < numTypes; ) {
            if(eventTypes.getItemAtPosition(i).toString().equals(s))
                found = true;
            else
                ++i;
        }

        // Get rid of the listener before changing the selection,
        // or else it will automatically be reset!
        eventTypes.setOnItemSelectedListener(null);
        // The spinner reports the new selection later, after the listener is reattached, and this
        // stops that report from overwriting the RSVP state set just below.
        keepRsvpPosition = i;
        eventTypes.setSelection(i);
        eventTypes.setOnItemSelectedListener(eventTypeChangeListener);

        // RSVP is checked whenever the event requests RSVP from at least one group.
        rsvp.setChecked(!event.getRsvpRequested().isEmpty());
        publishRsvp.setChecked(event.isRsvpResponseVisible());
    }

    @Override
    public void onDone() {
        String iCalCategory;
        // Positions 0 to 4 map to fixed category strings; "others" and any higher position fall to
        // "Others".
        switch(eventTypes.getSelectedItemPosition()) {
            case 0: iCalCategory = "Home Game"; break;
            case 1: iCalCategory = "Away Game"; break;
            case 2: iCalCategory = "Practice"; break;
            case 3: iCalCategory = "Meeting"; break;
            case 4: iCalCategory = "Tournament"; break;
            default:
                iCalCategory = "Others";
        }
        event.setCategory(iCalCategory);

        // Blank or whitespace-only button text is stored as a null extra.
        event.setExtra("X-PGN-OPPOSINGTEAM", StringUtils.isNotBlank(opponentBtn.getText().toString())? opponentBtn.getText().toString() : null);
        event.setExtra("X-PGN-DRESSCODE", StringUtils.isNotBlank(uniformBtn.getText().toString())? uniformBtn.getText().toString() : null);

        Organization.Data orgData = Session.getCurrent().getOrgData();
        // Without organization data teamCalId is null; StringUtils.equals then matches only if
        // calendarId is also null.
        String teamCalId = null != orgData? orgData.teamCalendarId : null;
        // RSVP settings are only applied to events in the team calendar.
        if(StringUtils.equals(calendarId, teamCalId)) {
            if (rsvp.isChecked()) {
                // Only the "player" group is asked to RSVP.
                StringSet set = new StringSet();
                set.add("player");
                event.setRsvpRequested(set);
                event.setRsvpResponseVisible(publishRsvp.isChecked());
            } else {
                event.setRsvpRequested(null);
                event.setRsvpResponseVisible(false);
            }
        }

        // Runs after all the fields above are set, so the base class sees the updated event.
        super.onDone();
    }
}
