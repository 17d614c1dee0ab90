/*
 * View side of the club setup screen as the presenter sees it: reads entered fields and the
 * selected state and sports type, sets city and state, and shows or clears field errors, progress,
 * a general error and dismissal.
 */
package com.valrenex.firsttouch.registration.staff.clubsetup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface ClubSetupForm {
    @Nullable
    String getClubName();
    @Nullable
    String getTeamName();
    @Nullable
    String getCity();
    void setCity(@Nullable String city);
    int getSelectedState();
    void setSelectedState(int selectedState);
    int getSelectedSportsType();

    void showClubNameError(boolean on, @Nullable String msg);
    void showTeamNameError(boolean on, @Nullable String msg);
    void showCityError(boolean on, @Nullable String msg);
    void showStateError(@NonNull String msg);

    void showProgress(boolean progress, @Nullable String msg);
    void showError(@NonNull String msg, @Nullable Throwable err);
    void dismiss();
}
