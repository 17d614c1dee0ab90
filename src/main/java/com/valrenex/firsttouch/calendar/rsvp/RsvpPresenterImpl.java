/*
 * Drives the RSVP screen by loading one event and the organisation's users, then splitting users
 * into attending, not attending and not yet replied. setView and setEventId must come before
 * onStart, which starts both loaders. Each loader calls back into this presenter, which stores
 * results in maps keyed by user ID. The event callback rebuilds the attendance maps and renders.
 * The users callback fills in names and roles and renders only once the event maps exist, so the
 * two loads may finish in either order.
 */
package com.valrenex.firsttouch.calendar.rsvp;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.inject.Inject;
import com.valrenex.firsttouch.calendar.R;
import com.valrenex.firsttouch.calendar.interactor.EventLoader;
import com.valrenex.firsttouch.calendar.model.Attendee;
import com.valrenex.firsttouch.calendar.model.Event;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.interactor.UsersLoader;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.viewmodel.UserListItem;
import com.valrenex.tokknox.users.viewmodel.UserListItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RsvpPresenterImpl implements RsvpPresenter, EventLoader.Listener, UsersLoader.Listener {

	private final UserListItemComparator comparator;
	private final EventLoader eventLoader;
	private final UsersLoader usersLoader;
	private final Resources resources;
	private RsvpView view;
	private String eventId;
	/**
	 * Maps a user ID to a pair of formatted display name and role; entries are added across loads
	 * and never cleared.
	 */
	private Map<String, Pair<String, String>> orgUsers;
	private Map<String, UserListItem> attending;
	private Map<String, UserListItem> notAttending;
	/**
	 * Roles whose members are expected to reply; it is set together with the attendance maps, so
	 * it is non-null whenever they are.
	 */
	private Set<String> rsvpRoles;

	@Inject
	public RsvpPresenterImpl(@NonNull Resources resources, @NonNull EventLoader eventLoader,
			@NonNull UsersLoader usersLoader, @NonNull UserListItemComparator comparator) {
		this.resources = resources;
		this.eventLoader = eventLoader;
		this.usersLoader = usersLoader;
		this.comparator = comparator;
	}

	@Override
	public void setView(@NonNull RsvpView view) {
		this.view = view;
	}

	@Override
	public void setEventId(@NonNull String eventId) {
		this.eventId = eventId;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		eventLoader.onCreate(savedInstanceState);
		usersLoader.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		usersLoader.onSaveInstanceState(outState);
		eventLoader.onSaveInstanceState(outState);
	}

	@Override
	public void onUserClicked(@NonNull UserListItem userListItem) {
	}

	@Override
	public void onStart() {
		eventLoader.setListener(this);
		eventLoader.onStart();
		// A load is started only when the loader is not already busy, which avoids a second
		// concurrent request.
		if (!eventLoader.isLoading()) {
			eventLoader.load(eventId);
		}
		usersLoader.setListener(this);
		usersLoader.onStart();
		if (!usersLoader.isLoading()) {
			usersLoader.load();
		}
	}

	@Override
	public void onStop() {
		usersLoader.onStop();
		usersLoader.setListener(null);
		eventLoader.onStop();
		eventLoader.setListener(null);
	}

	@Override
	public void onEventLoaded(@NonNull Event event, boolean fromCache) {
		rsvpRoles = event.getRsvpRoles();
		// The maps are reused and cleared, so a later delivery, such as fresh data after a cached
		// copy, replaces the earlier answers.
		if (attending == null) {
			attending = new HashMap<>();
		} else {
			attending.clear();
		}
		if (notAttending == null) {
			notAttending = new HashMap<>();
		} else {
			notAttending.clear();
		}
		// Attendees with an attendance other than the two handled here land in neither map and may
		// then be listed as not yet replied.
		for (Attendee attendee : event.getAttendees()) {
			if (Attendee.Attendance.ATTENDING == attendee.getAttendance()) {
				attending.put(attendee.getUserId(), new UserListItem(attendee.getUserId()));
			} else if (Attendee.Attendance.NOT_ATTENDING == attendee.getAttendance()) {
				UserListItem item = new UserListItem(attendee.getUserId());
				String excuseStr;
				switch (attendee.getExcuse()) {
				case AWAY:
					excuseStr = resources.getString(R.string.absence_excuse_away);
					break;
				case SICK:
					excuseStr = resources.getString(R.string.absence_excuse_sick);
					break;
				default:
					excuseStr = resources.getString(R.string.absence_excuse_others);
					break;
				}
				String excuseNotes = attendee.getNotes();
				// Blank notes show the excuse alone; otherwise the format string combines the
				// excuse text and the notes.
				if (StringUtils.isBlank(excuseNotes)) {
					item.setDescription(excuseStr);
				} else {
					item.setDescription(String.format(resources.getString(R.string.fragment_rsvp_response_absent_description_format), excuseStr, excuseNotes));
				}
				notAttending.put(attendee.getUserId(), item);
			}
		}
		notifyRsvpResponsesLoaded();
	}

	@Override
	public void onLoadEventError(@NonNull String eventId, @Nullable Throwable error) {
		if (view != null) {
			view.showLoadEventError(error);
		}
	}

	@Override
	public void onUsersLoaded(@NonNull List<User> users, boolean fromCache) {
		if (orgUsers == null) {
			orgUsers = new HashMap<>();
		}
		for (User user : users) {
			orgUsers.put(user.getUserId(), new Pair<>(
					UserFormatter.formatName(user), user.getRole()));
		}
		// Rendering needs the attendance maps, so if users arrive first they are only stored, and
		// they are shown when the event callback renders.
		if (attending != null && notAttending != null) {
			notifyRsvpResponsesLoaded();
		}
	}

	@Override
	public void onLoadUsersError(@Nullable Throwable error) {
		if (view != null) {
			view.showLoadUsersError(error);
		}
	}

	private void notifyRsvpResponsesLoaded() {
		if (view != null) {
			// Attending
			List<UserListItem> list = new ArrayList<>(attending.values());
			// Names are written into the stored items, so they persist in the maps; items for
			// users missing from orgUsers keep the name they were created with.
			if (orgUsers != null) {
				for (UserListItem item : list) {
					Pair<String, String> orgUser = orgUsers.get(item.getUserId());
					if (orgUser != null) {
						item.setName(orgUser.first);
					}
				}
			}
			// Sorting comes after naming, so the comparator sees the updated items.
			Collections.sort(list, comparator);
			view.setAttendingUsers(list);
			// Not attending
			list = new ArrayList<>(notAttending.values());
			if (orgUsers != null) {
				for (UserListItem item : list) {
					Pair<String, String> orgUser = orgUsers.get(item.getUserId());
					if (orgUser != null) {
						item.setName(orgUser.first);
					}
				}
			}
			Collections.sort(list, comparator);
			view.setNotAttendingUsers(list);
			// Not yet replied
			list = new ArrayList<>();
			// The not-yet-replied list is sent only when user data exists, while show runs either
			// way.
			if (orgUsers != null) {
				for (String userId : orgUsers.keySet()) {
					// Example: org users a, b and c, with a attending and b absent; c is listed
					// only if its role is in rsvpRoles.
					if (!attending.containsKey(userId) && !notAttending.containsKey(userId)) {
						Pair<String, String> orgUser = orgUsers.get(userId);
						if (rsvpRoles.contains(orgUser.second)) {
							UserListItem item = new UserListItem(userId);
							item.setName(orgUser.first);
							list.add(item);
						}
					}
				}
				Collections.sort(list, comparator);
				view.setNotYetRepliedUsers(list);
			}
			view.show();
		}
	}

}
