package com.valrenex.firsttouch.calendar.rsvp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.users.viewmodel.UserListItem;

import java.util.List;

/**
 * Screen listing who attends an event, who declined and who has not replied yet. The
 * {@link RsvpPresenter} fills the lists, sorted, then calls {@link #show()}.
 */
public interface RsvpView {

	void setAttendingUsers(@NonNull List<? extends UserListItem> users);

	/**
	 * The description of each item holds the excuse, and the notes when given.
	 */
	void setNotAttendingUsers(@NonNull List<? extends UserListItem> users);

	/**
	 * Sent only once the organization's users are loaded; until then the view has only the two
	 * reply lists.
	 */
	void setNotYetRepliedUsers(@NonNull List<? extends UserListItem> users);

	/**
	 * Called after the lists of a load pass are set.
	 */
	void show();

	void showLoadEventError(@Nullable Throwable error);

	void showLoadUsersError(@Nullable Throwable error);
}
