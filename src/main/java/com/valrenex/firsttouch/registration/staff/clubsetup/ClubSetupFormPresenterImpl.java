/*
 * Backs the club setup form: supplies the state, city and sports arrays, checks fields by showing
 * or clearing errors, and on completion runs four admin requests in order, creating the club as a
 * parent organization, the team as its child, adding the staff user to the team, then activating
 * it. Each request's id is kept in requestId; update, which receives admin API events only between
 * onStart and onStop, acts only on a matching id, clears it and starts the next step, saving
 * RegistrationSession state after each success. Any error ends the chain with a message. Steps use
 * the form from setForm, so that must be set first.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.firsttouch.registration.R;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.firsttouch.registration.model.SportsType;
import com.valrenex.tokknox.admin.model.AdminApi;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.admin.model.event.ActivateOrganizationErrorEvent;
import com.valrenex.tokknox.admin.model.event.AddOrganizationErrorEvent;
import com.valrenex.tokknox.admin.model.event.AddUserErrorEvent;
import com.valrenex.tokknox.admin.model.event.OrganizationActivatedEvent;
import com.valrenex.tokknox.admin.model.event.OrganizationAddedEvent;
import com.valrenex.tokknox.admin.model.event.UserAddedEvent;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.model.Organization;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;

public class ClubSetupFormPresenterImpl implements ClubSetupFormPresenter, ActivityLifeCycleListener, Observer {

    /**
     * Bundle key for requestId, so the request in flight survives recreation and its result is
     * still recognised.
     */
    private static final String STATE_KEY_REQUEST_ID = "ClubSetupFormPresenter.StateKey.reqId";

    private final Context context;
    private final AdminApi adminApi;

    private final String[] stateNames;
    private final String[] majorCityNames;
    private final String[] sportsTypes;

    private final String clubNameMissingMessage;
    private final String teamNameMissingMessage;
    private final String cityMissingMessage;
    private final String stateMissingMessage;

    private final String createClubProgressMessage;
    private final String createTeamProgressMessage;
    private final String addTeamUserProgressMessage;
    private final String activateTeamProgressMessage;

    private final String setupClubErrorMessage;
    private final String setupTeamErrorMessage;
    private final String addUserErrorMessage;
    private final String activateTeamErrorMessage;

    private ClubSetupForm form;
    private String registrationCode;
    /**
     * Id of the single pending admin request, or null when none is pending; each step overwrites
     * it.
     */
    private Parcelable requestId;

    @Inject
    public ClubSetupFormPresenterImpl(@NonNull Context context, @NonNull AdminApi adminApi) {
        // The application context is kept because the presenter holds it across activity
        // recreation; resources are read once here.
        this.context = context.getApplicationContext();
        this.adminApi = adminApi;

        Resources res = context.getResources();
        String[] states = res.getStringArray(R.array.us_states);
        // Position 0 holds an unspecified placeholder, so spinner position n+1 is us_states entry
        // n; validateState rejects position 0.
        stateNames = new String[states.length + 1];
        stateNames[0] = res.getString(R.string.fragment_club_input_state_unspecified);
        System.arraycopy(states, 0, stateNames, 1, states.length);
        majorCityNames = res.getStringArray(R.array.us_major_cities);
        sportsTypes = res.getStringArray(R.array.sports_type);

        clubNameMissingMessage = res.getString(R.string.error_msg_club_name_missing);
        teamNameMissingMessage = res.getString(R.string.error_msg_team_name_missing);
        cityMissingMessage = res.getString(R.string.error_msg_city_missing);
        stateMissingMessage = res.getString(R.string.error_msg_state_missing);

        createClubProgressMessage = res.getString(R.string.progress_msg_create_club);
        createTeamProgressMessage = res.getString(R.string.progress_msg_create_team);
        addTeamUserProgressMessage = res.getString(R.string.progress_msg_add_team_user);
        activateTeamProgressMessage = res.getString(R.string.progress_msg_activate_team);

        setupClubErrorMessage = res.getString(R.string.error_msg_set_up_club);
        setupTeamErrorMessage = res.getString(R.string.error_msg_set_up_team);
        addUserErrorMessage = res.getString(R.string.error_msg_add_team_user);
        activateTeamErrorMessage = res.getString(R.string.error_msg_activate_team);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            // Restores the pending request id so a result arriving after recreation still matches.
            requestId = savedInstanceState.getParcelable(STATE_KEY_REQUEST_ID);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        if (null != requestId) {
            savedInstanceState.putParcelable(STATE_KEY_REQUEST_ID, requestId);
        }
    }

    @Override
    public void onStart() {
        // update sees only events posted between onStart and onStop.
        adminApi.getEventsSource().addObserver(this);
    }

    @Override
    public void onStop() {
        adminApi.getEventsSource().deleteObserver(this);
    }

    @Override
    public void setForm(@NonNull ClubSetupForm form) {
        this.form = form;
    }

    @Override
    public void setRegistrationCode(@NonNull String registrationCode) {
        this.registrationCode = registrationCode;
    }

    @Override
    @NonNull
    public String[] getMajorCitySuggestions() {
        return majorCityNames;
    }

    @Override
    @NonNull
    public String[] getAvailableStates() {
        return stateNames;
    }

    @Override
    @NonNull
    public String[] getAvailableSportsType() {
        return sportsTypes;
    }

    @Override
    public int getPresetSportsType() {
        return 11;
    }

    @Override
    public void onCitySuggestionSelected(@NonNull ClubSetupForm form, @NonNull String city) {
        // Handles a suggestion ending in a four-character code in parentheses, e.g. "Abc, Def
        // (XY)" of length 13: '(' must be at 13-4=9 and ')' at 12, otherwise the form is left
        // unchanged.
        int openBrace = city.lastIndexOf('(');
        int closeBrace = city.lastIndexOf(')');
        if ((city.length() - 4 != openBrace) || (city.length() - 1 != closeBrace)) {
            return;
        }
        // For that example the code is "(XY)", matched against the end of each state name.
        String cityStateCode = city.substring(city.length() - 4, city.length());
        int state = stateNames.length - 1;
        // Searches from the last state down to 1; with no match state ends at 0, the unspecified
        // placeholder.
        while (state >= 1 && !StringUtils.endsWith(stateNames[state], cityStateCode)) {
            --state;
        }

        // The city is cut at the last ", ", so the example sets "Abc"; with no separator the city
        // text is left as is but the state is still set.
        int firstSeparator = city.lastIndexOf(", ");
        if (-1 != firstSeparator) {
            form.setCity(city.substring(0, firstSeparator));
        }

        form.setSelectedState(state);
    }

    @Override
    public boolean validateClubName(@NonNull ClubSetupForm form, @Nullable String value) {
        boolean rc;
        // Null, empty and whitespace-only values fail and show the missing message; anything else
        // passes and clears the error. Team name and city follow the same rule.
        if (StringUtils.isBlank(value)) {
            rc = false;
            form.showClubNameError(true, clubNameMissingMessage);
        } else {
            rc = true;
            form.showClubNameError(false, null);
        }
        return rc;
    }

    @Override
    public boolean validateTeamName(@NonNull ClubSetupForm form, @Nullable String value) {
        boolean rc;
        if (StringUtils.isBlank(value)) {
            rc = false;
            form.showTeamNameError(true, teamNameMissingMessage);
        } else {
            rc = true;
            form.showTeamNameError(false, null);
        }
        return rc;
    }

    @Override
    public boolean validateCity(@NonNull ClubSetupForm form, @Nullable String value) {
        boolean rc;
        if (StringUtils.isBlank(value)) {
            rc = false;
            form.showCityError(true, cityMissingMessage);
        } else {
            rc = true;
            form.showCityError(false, null);
        }
        return rc;
    }

    @Override
    public boolean validateState(@NonNull ClubSetupForm form, int selectedState) {
        boolean rc;
        // Position 0 is the placeholder and fails, as does -1 for no selection; success clears
        // nothing because showStateError has no off form.
        if (selectedState > 0) {
            rc = true;
        } else {
            rc = false;
            form.showStateError(stateMissingMessage);
        }
        return rc;
    }

    @Override
    public void onInputCompleted(@NonNull ClubSetupForm form) {
        // The argument is unused; the chain works on the form given to setForm.
        addClub();
    }

    private void addClub() {
        form.showProgress(true, createClubProgressMessage);
        // State names are expected to end in a space and four-character code, e.g. "Name (XY)"
        // becomes "Name" after dropping the last 5 characters.
        String stateNameWithCode = stateNames[form.getSelectedState()];
        String stateName = stateNameWithCode.substring(0, stateNameWithCode.length() - 5);
        // The response comes back through update as OrganizationAddedEvent or
        // AddOrganizationErrorEvent carrying this id.
        requestId = adminApi.addParentOrganization(
                AdminSession.getCurrent(),
                RegistrationSession.getCurrent().getEmail(),
                SportsType.getModelValue(context, form.getSelectedSportsType()),
                form.getClubName(), stateName, form.getCity());
    }

    private void addTeam() {
        form.showProgress(true, createTeamProgressMessage);
        RegistrationSession regSession = RegistrationSession.getCurrent();
        // Uses the club name saved to RegistrationSession when the parent was created, so this
        // runs only after the parent branch of onOrganizationAdded.
        requestId = adminApi.addChildOrganization(
                AdminSession.getCurrent(),
                regSession.getClubName(), regSession.getEmail(),
                SportsType.getModelValue(context, form.getSelectedSportsType()),
                form.getTeamName());
    }

    private void activateTeam() {
        form.showProgress(true, activateTeamProgressMessage);
        // Uses the child organization id saved in onOrganizationAdded; its success leads to
        // onTeamActivated.
        requestId = adminApi.activateOrganization(
                AdminSession.getCurrent(),
                RegistrationSession.getCurrent().getChildOrganizationId(),
                false);
    }

    private void addTeamUser() {
        form.showProgress(true, addTeamUserProgressMessage);
        RegistrationSession regSession = RegistrationSession.getCurrent();
        // Adds the registrant as staff of the team, passing the code given to setRegistrationCode.
        requestId = adminApi.addUser(
                AdminSession.getCurrent(),
                regSession.getChildOrganizationId(),
                "staff", regSession.getFirstName(), regSession.getLastName(),
                regSession.getEmail(), regSession.getMobilePhone(), registrationCode);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Events for other requests are ignored. requestId is cleared before each handler runs, so
        // a repeated event no longer matches, and the handler may then set a new id for the next
        // step.
        if (data instanceof OrganizationAddedEvent) {
            OrganizationAddedEvent event = (OrganizationAddedEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onOrganizationAdded(event.getOrg());
            }
        } else if (data instanceof AddOrganizationErrorEvent) {
            AddOrganizationErrorEvent event = (AddOrganizationErrorEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                // A failed request with a blank parent org id was the club request, so the club
                // message is chosen; otherwise the team message.
                onAddOrganizationError(StringUtils.isBlank(event.getRequestId().getParentOrgId()), event.getError());
            }
        } else if (data instanceof UserAddedEvent) {
            UserAddedEvent event = (UserAddedEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onUserAddedToOrganization();
            }
        } else if (data instanceof AddUserErrorEvent) {
            AddUserErrorEvent event = (AddUserErrorEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onAddUserToOrganizationError(event.getError());
            }
        } else if (data instanceof OrganizationActivatedEvent) {
            OrganizationActivatedEvent event = (OrganizationActivatedEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onTeamActivated();
            }
        } else if (data instanceof ActivateOrganizationErrorEvent) {
            ActivateOrganizationErrorEvent event = (ActivateOrganizationErrorEvent)data;
            if (event.getRequestId().equals(requestId)) {
                requestId = null;
                onActivateTeamError(event.getError());
            }
        }
    }

    private void onOrganizationAdded(Organization org) {
        RegistrationSession regSession = RegistrationSession.getCurrent();
        // An organization with no parent or a blank parent id is the club; any other is the team.
        if (null == org.getParent() || StringUtils.isBlank(org.getParent().id)) { // parent organization created
            regSession.setClubName(org.getName());
            regSession.setState(RegistrationSession.State.PARENT_ORG_CREATED);
            // The session is saved before the next request starts, so its recorded progress and
            // stored names or ids are in place for later steps.
            RegistrationSession.setCurrent(context, regSession);
            addTeam();
        } else { // child organization created
            regSession.setChildOrganizationId(org.getId());
            regSession.setState(RegistrationSession.State.CHILD_ORG_CREATED);
            RegistrationSession.setCurrent(context, regSession);
            addTeamUser();
        }
    }

    private void onAddOrganizationError(boolean isParentOrg, Throwable err) {
        // Ends the chain with no retry; requestId is already null, so later events for that
        // request are ignored.
        form.showProgress(false, null);
        form.showError(isParentOrg ? setupClubErrorMessage : setupTeamErrorMessage, err);
    }

    private void onUserAddedToOrganization() {
        RegistrationSession regSession = RegistrationSession.getCurrent();
        regSession.setState(RegistrationSession.State.ADMIN_ADDED_TO_CHILD_ORG);
        RegistrationSession.setCurrent(context, regSession);
        // Activation is the last request; its success in onTeamActivated closes the form.
        activateTeam();
    }

    private void onAddUserToOrganizationError(Throwable err) {
        form.showProgress(false, null);
        form.showError(addUserErrorMessage, err);
    }

    private void onTeamActivated() {
        RegistrationSession regSession = RegistrationSession.getCurrent();
        regSession.setState(RegistrationSession.State.CHILD_ORG_ACTIVATED);
        RegistrationSession.setCurrent(context, regSession);
        // Final step: progress is hidden and the form dismissed once the session is marked
        // activated.
        form.showProgress(false, null);
        form.dismiss();
    }

    private void onActivateTeamError(Throwable err) {
        form.showProgress(false, null);
        form.showError(activateTeamErrorMessage, err);
    }
}
