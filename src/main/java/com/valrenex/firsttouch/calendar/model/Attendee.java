/*
 * Models one user's response to an event: attendance state, absence excuse and optional notes,
 * keyed by user id. All fields are final, so a change means building a new Attendee. The
 * single-argument constructor gives an unanswered response (UNKNOWN, OTHERS, no notes), and the
 * four-argument one sets every field. equals and hashCode use all four fields, so two responses
 * from the same user with different notes are not equal.
 */
package com.valrenex.firsttouch.calendar.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Attendee {
    /**
     * Reason given for not attending; toString yields the display label rather than the constant
     * name.
     */
    public enum AbsenceExcuse {
        AWAY,
        SICK,
        OTHERS;

        @Override
        public String toString() {
            switch (this) {
                case AWAY:
                    return "Away";
                case SICK:
                    return "Sick";
                // OTHERS lands here, so it prints "Other" rather than "Others".
                default:
                    return "Other";
            }
        }
    }

    public enum Attendance {
        UNKNOWN,
        ATTENDING,
        NOT_ATTENDING
    }

    private final Attendance attendance;
    private final AbsenceExcuse excuse;
    private final String notes;
    private final String userId;

    /**
     * Use this for a user who has not replied yet; the excuse defaults to OTHERS even though
     * attendance is UNKNOWN.
     */
    public Attendee(@NonNull String userId) {
        this.userId = userId;
        attendance = Attendance.UNKNOWN;
        excuse = AbsenceExcuse.OTHERS;
        notes = null;
    }

    public Attendee(@NonNull String userId, Attendance attendance, AbsenceExcuse excuse, @Nullable String notes) {
        this.userId = userId;
        this.attendance = attendance;
        this.excuse = excuse;
        this.notes = notes;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public AbsenceExcuse getExcuse() {
        return excuse;
    }

    @Nullable
    public String getNotes() {
        return notes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attendee)) {
            return false;
        }
        Attendee other = (Attendee) obj;
        // Notes compare null-to-null as equal and null-to-text as unequal; userId uses
        // StringUtils.equals, so it tolerates null on either side.
        if (StringUtils.equals(userId, other.userId) &&
            attendance.equals(other.attendance) &&
            excuse.equals(other.excuse) &&
            (notes == null
                ? other.notes == null
                : StringUtils.equals(notes, other.notes))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // 2294 is the seed, and each later field folds in as result * 31 + hash, with null notes
        // adding 0. Objects equal under equals always get equal hashes, because both methods use
        // the same four fields.
        int result = 2294 + userId.hashCode();
        result = 31 * result + attendance.hashCode();
        result = 31 * result + excuse.hashCode();
        result = 31 * result + (notes == null ? 0 : notes.hashCode());

        return result;
    }
}
