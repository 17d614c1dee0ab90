/*
 * A parcelable holder for one Joda-Time period, the lead time of an event reminder. It writes the
 * period as a single string, and CREATOR reads it back through the Parcel constructor, so the
 * write and the read must stay in step.
 */
package com.valrenex.tokknox.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.Period;

/**
 * A reminder of an event: how long before the start of the event it fires. {@link Period#ZERO}
 * means "at the time of the event". Not the same as {@link Alert}, which counts hours and carries
 * notification flags.
 */
public class Reminder implements Parcelable {

    /**
     * Used by Android to rebuild reminders, and arrays of them, from a parcel.
     */
    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel source) {
            return new Reminder(source);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    private Period time;

    /**
     * @param time The time before the start of the event. {@link Period#ZERO} fires at the start.
     */
    public Reminder(Period time) {
        this.time = time;
    }

    /**
     * The period travels as its ISO-8601 text (e.g. "PT15M"), so weeks, days, hours and minutes
     * all survive; a null period stays null.
     */
    protected Reminder(Parcel in) {
        final String text = in.readString();
        // For example a reminder of one week, written as "P1W", parses back to one week rather
        // than seven days.
        time = (text != null) ? Period.parse(text) : null;
    }

    /**
     * @return The time before the start of the event.
     */
    public Period getTime() {
        return time;
    }

    public void setTime(Period time) {
        this.time = time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes exactly one string, the one value the Parcel constructor reads.
        out.writeString(time != null ? time.toString() : null);
    }
}
