/*
 * Plain Alert holder whose state round-trips through an Android Parcel. writeToParcel writes the
 * fire time, then the four flags as 0/1 ints. The Parcel constructor, reached through CREATOR,
 * reads them back in that same order.
 */
package com.valrenex.tokknox.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AlertImpl implements Alert {
    /**
     * A fresh instance reports Integer.MIN_VALUE from getFireTime until setFireTime or a parcel
     * read replaces it, which keeps it apart from an explicit setting of 0.
     */
    private int hours = Integer.MIN_VALUE; //Fire time
    private boolean appNotificationEnabled;
    private boolean emailNotificationEnabled;
    private boolean smsNotificationEnabled;
    private boolean attendanceNotificationEnabled;

    /**
     * Android looks up this static CREATOR field by name to rebuild AlertImpl instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<AlertImpl> CREATOR = new Parcelable.Creator<AlertImpl>() {
        @Override
        public AlertImpl createFromParcel(Parcel source) {
            return new AlertImpl(source);
        }

        @Override
        public AlertImpl[] newArray(int size) {
            return new AlertImpl[size];
        }
    };

    public AlertImpl() {
        super();
    }

    /**
     * Reads five ints in exactly the order writeToParcel wrote them; each flag is true for any
     * nonzero value, so 1 restores true and 0 restores false.
     */
    protected AlertImpl(Parcel in) {
        super();
        hours = in.readInt();
        appNotificationEnabled = in.readInt() != 0;
        emailNotificationEnabled = in.readInt() != 0;
        smsNotificationEnabled = in.readInt() != 0;
        attendanceNotificationEnabled = in.readInt() != 0;
    }

    @Override
    public int getFireTime() {
        return hours;
    }

    @Override
    public void setFireTime(int hours) {
        this.hours = hours;
    }

    @Override
    public boolean isAppNotificationEnabled() {
        return this.appNotificationEnabled;
    }

    @Override
    public void setAppNotificationEnabled(boolean enable) {
        this.appNotificationEnabled = enable;
    }

    @Override
    public boolean isEmailNotificationEnabled() {
        return this.emailNotificationEnabled;
    }

    @Override
    public void setEmailNotificationEnabled(boolean enable) {
        this.emailNotificationEnabled = enable;
    }

    @Override
    public boolean isSmsNotificationEnabled() {
        return this.smsNotificationEnabled;
    }

    @Override
    public void setSmsNotificationEnabled(boolean enable) {
        this.smsNotificationEnabled = enable;
    }

    @Override
    public boolean isAttendanceNotificationEnabled() {
        return this.attendanceNotificationEnabled;
    }

    @Override
    public void setAttendanceNotificationEnabled(boolean enable) {
        this.attendanceNotificationEnabled = enable;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors, which fits because only ints
        // are written.
        return 0;
    }

    /**
     * The write order must match the Parcel constructor's read order; swapping two lines here
     * without swapping them there would load values into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(hours);
        out.writeInt(appNotificationEnabled ? 1 : 0);
        out.writeInt(emailNotificationEnabled ? 1 : 0);
        out.writeInt(smsNotificationEnabled ? 1 : 0);
        out.writeInt(attendanceNotificationEnabled ? 1 : 0);
    }
}
