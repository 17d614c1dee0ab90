package com.valrenex.firsttouch.calendar.rsvpreply;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The form of an RSVP reply: attending or not, and when not, an excuse (index 0 AWAY, 1 SICK,
 * 2 OTHERS) with notes.
 */
public interface RsvpReplyForm {

    void setAvailableExcuse(@NonNull List<String> excuses);

    void setSelectedExcuseIndex(int index);

    int getSelectedExcuseIndex();

    void setExcuseInputAllowed(boolean allowed);

    void setExcuseNotes(@Nullable String notes);

    @Nullable
    String getExcuseNotes();

    void setExcuseNotesInputAllowed(boolean allowed);

    void setAttending(boolean attending);

    boolean isAttending();

    void clearAttendanceChosen();

    boolean isAttendanceChosen();

    void showInputFields();

    void showErrorMessage(@Nullable Throwable error, @NonNull String message);

    void showProgress(@NonNull String message);

    void dismissProgress();

    void showSuccessMessage(@NonNull String iCalendar, @NonNull String message);

    void dismiss();
}
