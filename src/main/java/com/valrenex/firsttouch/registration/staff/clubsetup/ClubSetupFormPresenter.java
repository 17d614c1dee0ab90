/*
 * Logic behind the club setup form: supplies the arrays the form displays, reacts to a picked city
 * suggestion, validates each field by returning a result while updating the form's error display,
 * and starts setup once input is complete.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ClubSetupFormPresenter {
    void setForm(@NonNull ClubSetupForm form);
    void setRegistrationCode(@NonNull String registrationCode);

    @NonNull String[] getMajorCitySuggestions();
    @NonNull String[] getAvailableStates();
    @NonNull String[] getAvailableSportsType();
    int getPresetSportsType();

    void onCitySuggestionSelected(@NonNull ClubSetupForm form, @NonNull String city);
    boolean validateClubName(@NonNull ClubSetupForm form, @Nullable String name);
    boolean validateTeamName(@NonNull ClubSetupForm form, @Nullable String name);
    boolean validateCity(@NonNull ClubSetupForm form, @Nullable String city);
    boolean validateState(@NonNull ClubSetupForm form, int selectedState);

    void onInputCompleted(@NonNull ClubSetupForm form);
}
