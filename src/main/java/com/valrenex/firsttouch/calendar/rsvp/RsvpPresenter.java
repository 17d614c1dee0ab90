/*
 * Presenter contract for the RSVP screen: it receives its view and event ID, follows the activity
 * lifecycle, and handles taps on user rows.
 */
package com.valrenex.firsttouch.calendar.rsvp;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.users.viewmodel.UserListItem;

public interface RsvpPresenter extends ActivityLifeCycleListener {

	void setView(@NonNull RsvpView view);

	void setEventId(@NonNull String eventId);

	void onUserClicked(@NonNull UserListItem userListItem);

}
