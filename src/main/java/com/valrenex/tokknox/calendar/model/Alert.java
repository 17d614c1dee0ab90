/*
 * Declares a parcelable alert setting: an integer fire time plus four independent on/off switches
 * for app, email, SMS and attendance notifications, each with its own getter and setter.
 */
package com.valrenex.tokknox.calendar.model;

import android.os.Parcelable;

public interface Alert extends Parcelable {

    int getFireTime();

    void setFireTime(int hours);

    boolean isAppNotificationEnabled();

    void setAppNotificationEnabled(boolean enable);

    boolean isEmailNotificationEnabled();

    void setEmailNotificationEnabled(boolean enable);

    boolean isSmsNotificationEnabled();

    void setSmsNotificationEnabled(boolean enable);

    boolean isAttendanceNotificationEnabled();

    void setAttendanceNotificationEnabled(boolean enable);

}
