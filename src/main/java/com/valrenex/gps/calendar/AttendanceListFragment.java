/*
 * Shows which players of one event are attending, have declined or have not replied. An event
 * source and a user source load in the background; each listener stores its result and builds the
 * report once both the event and the player list are present, in whichever order they arrive. The
 * report turns each player into a ContactInfo row, counts the three groups into the header text
 * views, sorts the rows and puts them into the list adapter. The sources are started and their
 * listeners registered in onStart and torn down in onStop. Tapping a row opens the chat activity
 * whose class name comes from a string resource, and tapping a decline reason that carries an
 * excuse opens an excuse dialog.
 */
package com.valrenex.gps.calendar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenex.gps.calendar.ui.AbsentExcuseDialogFragment;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.GpsUserFormatter;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.contacts.model.ContactInfo;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttendanceListFragment extends ListFragment {
	private static final String TAG = "AttendanceListFrag"; 
	
	private String eventId;
	
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
	
	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	
	private EventImpl event;
	private UsersList players;

	private TextView attendingNumber;
	private TextView notAttendingNumber;
	private TextView notRepliedNumber;
	
	/**
	 * Stores the event ID under the same key onCreate reads back; onCreate throws if the arguments
	 * or this key are missing.
	 */
	public static AttendanceListFragment newInstance(@NonNull String eventId) {
		Bundle args = new Bundle();
		args.putString("FragArgKeys.EventId", eventId);
		
		AttendanceListFragment frag = new AttendanceListFragment();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created here, before any row is bound, because the adapter's getView hands this field to
		// decline labels; the clicked view's tag holds the excuse text that getView set after the
		// '|'.
		attendanceClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AbsentExcuseDialogFragment dialog = AbsentExcuseDialogFragment.newInstance((String) v.getTag());
				dialog.show(getFragmentManager(), "excuseDialog");
			}
		};
		
		Bundle args = null;
		if (null != (args = getArguments())) {
			eventId = args.getString("FragArgKeys.EventId");
		}
		if (null == eventId) {
			throw new IllegalArgumentException(
					"Must supply the event ID in fragment arguments or saved instance state");
		}

		eventsSource = new SpiceEventsSource();
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
			@Override
			public void onEventLoaded(EventsSource source, EventImpl result) {
				// Either load can finish first, so each listener stores its result and only builds
				// the report when the other result is already held.
				event = result;
				if (null != players) {
					createAttendanceReport();
				}
			}

			@Override
			public void onEventNotFound(EventsSource source, String id) {
				TokKnoxLog.e(TAG, "Event with ID %s is not found!", id);
			}
		};

		usersSource = new SpiceUsersSource(getActivity());
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			@Override
			public void onUsersLoaded(UsersSource source, UsersList result) {
				// Keeps only users whose role equals "player" ignoring case (a null role never
				// matches), so every count and row covers players only.
				UsersList thePlayers = new UsersList();
				for (User u : result) {
					if (StringUtils.equalsIgnoreCase("player", u.getRole())) {
						thePlayers.add(u);
					}
				}
				players = thePlayers;
				if (null != event) {
					createAttendanceReport();
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_attendance_list, container, false);

		attendingNumber = (TextView) layout.findViewById(R.id.attendingNumber);
		notAttendingNumber = (TextView) layout.findViewById(R.id.notAttendingNumber);
		notRepliedNumber = (TextView) layout.findViewById(R.id.notRepliedNumber);
		
		return layout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's items are the ContactInfo rows built in createAttendanceReport, so
				// the row's user ID and name go to the chat screen.
				ContactInfo info = (ContactInfo) parent.getAdapter().getItem(position);
				String clazzName = getString(R.string.appconfig_messaging_chat_activity_class);
				Intent intent;
				try {
					// The chat activity class is looked up by name at tap time; if the configured
					// name does not resolve, the tap is logged and ignored.
					intent = new Intent(getActivity(), Class.forName(clazzName));
				} catch (ClassNotFoundException e) {
					TokKnoxLog.e(TAG, "Class %s specified in config \"appconfig_messaging_chat_activity_class\" not found!",  clazzName);
					return;
				}
				intent.putExtra("FragArgKeys.Chat.OtherPartyId", info.id);
				intent.putExtra("FragArgKeys.Chat.IsGroup", false);
				intent.putExtra("FragArgKeys.Chat.Name", info.name);
				startActivity(intent);
			}
		});
		
		if (null != event && null != players) {
			// data was already loaded before the view was (re)created
			createAttendanceReport();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Listeners are registered before start and load are called, so the results of this
		// onStart's requests reach this fragment.
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource) eventsSource).start(getActivity());
		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource) usersSource).start();
		
		// Data kept from an earlier start is not requested again, e.g. after coming back from the
		// chat screen both fields are set and no load is issued.
		if (null == event) {
			eventsSource.load(eventId); // load this event
		}
		if (null == players) {
			usersSource.load(); // load the users
		}
	}
	
	@Override
	public void onStop() {
		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		((SpiceEventsSource) eventsSource).stop();
		eventsSource.removeListener(eventsSourceListener);
		super.onStop();
	}
	
	/**
	 * Needs event, players and the three header views to be non-null. Listeners are only
	 * registered in onStart, after onCreateView has set the views. Replies are first split by
	 * invitee ID into a set of attendees and a map of decliners to their reasons.
	 */
	private void createAttendanceReport() {
		final HashSet<String> attending = new HashSet<String>();
		final HashMap<String, String> notAttending = new HashMap<String, String>();
		for (Event.InviteeInfo info : event.getRepliedInvitees()) {
			if (info.attending) {
				attending.add(info.id);
			} else {
				notAttending.put(info.id, info.declineReason);
			}
		}
		
		// create the player contact info
		ArrayList<ContactInfo> playerInfo = new ArrayList<ContactInfo>(players.size());
		int attendingCount = 0;
		int notAttendingCount = 0;
		for (User player : players) {
			ContactInfo info = new ContactInfo();
			info.id = player.getUserId();
			info.role = GpsUserFormatter.formatPlayerDescription(player);
			info.name = UserFormatter.formatName(player);
			// Attending wins if an ID is in both collections; IDs replied by non-players are never
			// looked up, so they are not counted.
			if (attending.contains(info.id)) {
				info.selected = true;
				attendingCount++;
			} else if (notAttending.containsKey(info.id)) {
				notAttendingCount++;
			}
			// status is the decline reason from the map, so it is null for attending players and
			// for players who never replied.
			info.status = notAttending.get(info.id);
			playerInfo.add(info);
		}
		
		AttendanceComparator comparator = new AttendanceComparator();
		// Sorts by last name only when the stored preference equals the configured last-name
		// value; a missing or any other value sorts by first name.
		String sortPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_key_contact_name_sorting", null);
		if (null != sortPref && getString(R.string.appconfig_pref_contact_name_sorting_value_lastname).equals(sortPref)) {
			comparator.setSortByLastName(true);
		} else {
			comparator.setSortByLastName(false);
		}
		Collections.sort(playerInfo, comparator);
		
		attendingNumber.setText(String.valueOf(attendingCount));
		notAttendingNumber.setText(String.valueOf(notAttendingCount));
		// Players who never replied make up the rest, e.g. 20 players with 12 attending and 5
		// declined gives 3; only replies from players are counted in the first two numbers.
		notRepliedNumber.setText(String.valueOf(players.size()-attendingCount-notAttendingCount));
		
		// The first report creates the adapter; later reports, e.g. after a reload, swap the rows
		// into the existing adapter, which notifies the list.
		AttendanceAdapter adapter = (AttendanceAdapter) getListAdapter();
		if (adapter == null) {
			adapter = new AttendanceAdapter(playerInfo);
			setListAdapter(adapter);
		} else {
			adapter.setPlayers(playerInfo);
		}
	}
	
	/**
	 * Binds ContactInfo rows, drawing each attendance cell in one of three states: attending, not
	 * replied, or declined with an optional excuse.
	 */
	private class AttendanceAdapter extends BaseAdapter {
		private class ViewHolder {
			public TextView name;
			public TextView role;
			public TextView attendance;
			public ImageView indicator;
		}
		
		private List<ContactInfo> players;
		
		public AttendanceAdapter(List<ContactInfo> info) {
			players = info;
		}
		
		public void setPlayers(List<ContactInfo> info) {
			players = info;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Newly inflated rows cache their child views in a ViewHolder tag so recycled rows
			// skip the findViewById lookups.
			if (null == convertView) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.attendance_list_item, parent, false);
				
				ViewHolder holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.role = (TextView) convertView.findViewById(R.id.role);
				holder.attendance = (TextView) convertView.findViewById(R.id.attendance);
				holder.indicator = (ImageView) convertView.findViewById(R.id.dropdownIndicator);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			ContactInfo player = (ContactInfo) getItem(position);
			holder.name.setText(player.name);
			holder.role.setText(player.role);
			// Attending rows show only the attending icon and no tap action; the other states
			// reset the listener too, because recycled rows may still carry one.
			if (player.selected) {
				holder.attendance.setText(null);
				holder.attendance.setOnClickListener(null);
				holder.attendance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attending, 0, 0, 0);
				holder.indicator.setVisibility(ImageView.INVISIBLE);
			} else if (null == player.status) {
				holder.attendance.setText("?");
				holder.attendance.setOnClickListener(null);
				holder.attendance.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.attendance.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				holder.indicator.setVisibility(ImageView.INVISIBLE);
			} else {
				holder.attendance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_button_normal, 0, 0, 0);
				holder.attendance.setTextColor(Color.parseColor("#ff5a5e"));
				// the decline reason may carry an excuse after a '|'
				int pos = -1;
				if (null != player.status) {
					pos = player.status.indexOf('|');
				}
				// A reason without '|' is shown as "Other" with no excuse to open.
				if (-1 == pos) {
					holder.attendance.setText("Other");
					holder.attendance.setOnClickListener(null);
					holder.indicator.setVisibility(ImageView.INVISIBLE);
				} else {
					// With "Sick|Fever" pos is 4, so the label is "Sick" and the tag "Fever" opens
					// the dialog; with "Sick|" pos equals length-1, so only "Sick" is shown with
					// no tap action.
					if (pos < player.status.length()-1) {
						holder.attendance.setText(player.status.substring(0, pos));
						holder.attendance.setOnClickListener(attendanceClickListener);
						holder.attendance.setTag(player.status.substring(pos+1));
						holder.indicator.setVisibility(ImageView.VISIBLE);
					} else {
						holder.attendance.setText(player.status.substring(0, pos));
						holder.attendance.setOnClickListener(null);
						holder.indicator.setVisibility(ImageView.INVISIBLE);
					}
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Assigned in onCreate; shared by every bound row of the adapter.
	 */
	private View.OnClickListener attendanceClickListener;
	
	/**
	 * Orders decliners first, then players who have not replied, then attendees last, and sorts by
	 * the chosen name comparator within each group; declined and not-replied are told apart by a
	 * non-null status.
	 */
	private static class AttendanceComparator implements Comparator<ContactInfo> {
		private boolean sortByLastName;
		
		@Override
		public int compare(ContactInfo lhs, ContactInfo rhs) {
			// push the 'attending' ones to the bottom of list
			if (lhs.selected && !rhs.selected) {
				return 1;
			}
			if (!lhs.selected && rhs.selected) {
				return -1;
			}
			
			// put the 'not attending' ones before those who haven't replied
			if (null != lhs.status && null == rhs.status) {
				return -1;
			}
			if (null == lhs.status && null != rhs.status) {
				return 1;
			}
			
			// sort by name after that
			return sortByLastName ? ContactInfo.LAST_NAME_COMPARATOR.compare(lhs, rhs) :
				ContactInfo.FIRST_NAME_COMPARATOR.compare(lhs, rhs);
		}
		
		public void setSortByLastName(boolean value) {
			this.sortByLastName = value;
		}
	}
}
