/*
 * Loads one event and the users list, keeps only users whose role is "player" sorted by
 * UsersComparator, and lists them with a marker on the MVP named in the event's X-PGN-MVP extra.
 * Staff users can tap a player and press done, which rewrites that property and sends an
 * UpdateEventRequest through a SpiceManager. The pending request is tracked by spiceReqCacheKey,
 * which survives recreation through saved state, so onStart reattaches to an update in flight
 * instead of reloading. onStart starts the two sources and the SpiceManager, and onStop stops them
 * in reverse order.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Collections;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryImpl;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;

import org.apache.commons.lang3.StringUtils;

public class PickMVPFragment extends ListFragment {

	public interface OnCompletionListener {

		void onCompletion(PickMVPFragment fragment);
	}

	private static final String TAG = "PickMVPFragment";

	/**
	 * Bundle key for spiceReqCacheKey; it is written only while an update is outstanding.
	 */
	private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

	private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);

	private OnCompletionListener listener;

	/**
	 * True for any role other than "staff", compared case-insensitively. It hides the options menu
	 * and leaves list taps unhandled.
	 */
	private boolean readOnly;

	private String eventId;
	private EventsSource eventsSource;
	private EventsSource.EventsSourceListener eventsSourceListener;
	private EventImpl event;

	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	/**
	 * Null until the users load completes. Both this and event must be non-null before
	 * onDataArrived builds the list.
	 */
	private UsersList players;

	/**
	 * User ID of the chosen MVP, taken either from the event's extra or from a list tap.
	 */
	private String mvpId;

	/**
	 * Non-null only from onDone until the request succeeds or fails; onStart uses it to choose
	 * between reattaching and loading.
	 */
	private String spiceReqCacheKey;
	private PendingRequestListener<EventImpl> spiceReqListener;

	private MVPAdapter mvpAdapter;

	public static PickMVPFragment newInstance(@NonNull String eventId) {

		Bundle args = new Bundle();
		args.putString("FragArgKeys.EventId", eventId);

		PickMVPFragment frag = new PickMVPFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Throws ClassCastException unless the host activity implements OnCompletionListener.
		listener = (OnCompletionListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		readOnly = !StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole());

		setHasOptionsMenu(!readOnly);

		if (null != savedInstanceState) {
			spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
		}

		Bundle args = getArguments();
		if (args != null) {
			eventId = args.getString("FragArgKeys.EventId");
		}

		// Throws when the arguments are missing or lack the ID.
		if (eventId == null) {
			throw new IllegalArgumentException("Must supply the event ID in fragment arguments or saved instance state");
		}

		eventsSource = new SpiceEventsSource();
		// A found event is stored and offered to onDataArrived. A missing event is only logged, so
		// event stays null and the list is not built.
		eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {

			@Override
			public void onEventLoaded(EventsSource source, EventImpl result) {

				event = result;
				onDataArrived();
			}

			@Override
			public void onEventNotFound(EventsSource source, String id) {
				TokKnoxLog.e(TAG, "Event with ID %s is not found!", id);
			}
		};

		usersSource = new SpiceUsersSource(getActivity());
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {

			@Override
			public void onUsersLoaded(UsersSource source, UsersList users) {

				// Builds a new list rather than filtering the source's list in place. Roles are
				// matched case-insensitively.
				UsersList thePlayers = new UsersList();
				for (User u : users) {

					if (StringUtils.equalsIgnoreCase("player", u.getRole())) {
						thePlayers.add(u);
					}
				}

				Collections.sort(thePlayers, UsersComparator.get(getActivity()));

				players = thePlayers;
				onDataArrived();
			}

			@Override
			public void onUsersNotFoundInCache(UsersSource source) {
				// Loads again with false, unlike the true used in onStart and in the failure path.
				TokKnoxLog.i(TAG, "Users list not found in cache. Let's load from network.");
				usersSource.load(false);
			}
		};

		spiceReqListener = new PendingRequestListener<EventImpl>() {

			@Override
			public void onRequestFailure(SpiceException e) {

				// Clears the key so a later onStart loads data instead of reattaching. It also
				// reloads whatever is still missing. The exception is null when this is called
				// from onRequestSuccess.
				spiceReqCacheKey = null;
				ProgressUtils.dismissProgressDialog(PickMVPFragment.this);
				if (e != null) {
					e.printStackTrace();
				}
				if (event == null) {
					eventsSource.load(eventId);
				}
				if (players == null) {
					usersSource.load(true);
				}

				ProgressUtils.showErrorToast(getActivity(), e, R.string.error_msg_update_failure);
			}

			@Override
			public void onRequestSuccess(EventImpl result) {

				// A null result is handled as a failure.
				if (result != null) {

					spiceReqCacheKey = null;
					ProgressUtils.dismissProgressDialog(PickMVPFragment.this);
					Toast.makeText(getActivity(), R.string.info_msg_update_event, Toast.LENGTH_SHORT).show();

					// The host activity finishes here, as PickMVPActivity does.
					listener.onCompletion(PickMVPFragment.this);

				} else {
					onRequestFailure(null);
				}
			}

			@Override
			public void onRequestNotFound() {
				// When the request is no longer pending, this reads its result from the cache
				// under the same key, so an update that finished while stopped still reaches this
				// listener.
				spiceMgr.getFromCache(EventImpl.class, spiceReqCacheKey, 0L, this);
			}
		};
	}

	@Override
	public void onStart() {

		super.onStart();

		// Each listener is added before its source starts and before any load call below.
		eventsSource.addListener(eventsSourceListener);
		((SpiceEventsSource) eventsSource).start(getActivity());

		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource) usersSource).start();

		spiceMgr.start(getActivity());

		// If an update is still outstanding, this reattaches to it and skips loading.
		if (spiceReqCacheKey != null) {

			spiceMgr.addListenerIfPending(EventImpl.class, spiceReqCacheKey, spiceReqListener);

		} else {

			// Only missing data is loaded. Fields survive a stop and start, so a restart does not
			// refetch them.
			if (event == null) {
				eventsSource.load(eventId);
			}

			if (players == null) {
				usersSource.load(true);
			}
		}
	}

	@Override
	public void onStop() {

		spiceMgr.shouldStop();

		((SpiceUsersSource) usersSource).stop();
		usersSource.removeListener(usersSourceListener);

		((SpiceEventsSource) eventsSource).stop();
		eventsSource.removeListener(eventsSourceListener);

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		ListView listView = getListView();

		listView.setDivider(null);
		listView.setDividerHeight(0);

		// onViewCreated can run again for the same instance when its view is recreated, so each
		// padding row is added only once. Passing false makes it unselectable.
		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
		}

		if (listView.getFooterViewsCount() == 0) {
			listView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.material_list_padding, listView, false), null, false);
		}

		if (!readOnly) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// List positions include header rows. With the one padding header, a tap on
					// the first player arrives as 1 and becomes index 0.
					position -= ((ListView) parent).getHeaderViewsCount();
					mvpId = ((User) mvpAdapter.getItem(position)).getUserId();
					// Redraws the rows so the MVP marker moves to the tapped player.
					mvpAdapter.notifyDataSetChanged();
				}
			});
		}

		// Covers a view recreated after both loads have already finished, when no callback will
		// arrive to build the list.
		if (event != null && players != null) {
			onDataArrived();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (spiceReqCacheKey != null) {
			outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.simple_done, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// Done is hidden until both loads finish; onDataArrived calls supportInvalidateOptionsMenu
		// to re-run this check.
		menu.findItem(R.id.action_done).setVisible(event != null && players != null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		boolean retVal = false;

		if (R.id.action_done == item.getItemId()) {
			if (mvpId != null) {
				onDone();
			}
			// Done is consumed even when no MVP is chosen yet, in which case it does nothing.
			retVal = true;
		}

		return retVal;
	}

	private void onDataArrived() {

		if (event != null && players != null) {
			// The MVP ID is the text between the first ':' and the first '@'. For example,
			// "mailto:u7@host" gives "u7". A malformed value is logged and leaves mvpId unchanged.
			String extra = (String) event.getExtra("X-PGN-MVP");
			if (extra != null) {

				int colon = extra.indexOf(':');
				int at = extra.indexOf('@');
				if (-1 != colon && -1 != at && colon < at) {

					mvpId = extra.substring(colon + 1, at);
					TokKnoxLog.d(TAG, "MVP %s in event with ID %s", mvpId, event.getId());

				} else {
					TokKnoxLog.w(TAG, "Malformed MVP value of %s!", extra);
				}

			} else {
				TokKnoxLog.d(TAG, "No MVP selected in event with ID %s", event.getId());
			}

			// The adapter is created once; later arrivals only swap in the new players list.
			if (mvpAdapter == null) {
				mvpAdapter = new MVPAdapter(players);
				setListAdapter(mvpAdapter);
			} else {
				mvpAdapter.setPlayers(players);
			}

			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Copies the event's iCal definition into a new EventImpl and sets X-PGN-MVP to a mailto value
	 * built from mvpId, with VALUE=CAL-ADDRESS. It then reads the definition back as the request
	 * body. Failures while building the property are only logged, and the request is still sent.
	 */
	private void onDone() {

		EventImpl updatedEvent = new EventImpl();
		updatedEvent.setICalDefinition(event.getICalDefinition());

		Property mvp = PropertyFactoryImpl.getInstance().createProperty("X-PGN-MVP");

		try {

			mvp.setValue(String.format("mailto:%s@pgnapps", mvpId));

		} catch (IOException | URISyntaxException | ParseException e) {
			TokKnoxLog.e(TAG, "Failed to update iCal MVP property. Exception: %s", e);
		}

		try {

			Parameter mvpParam = ParameterFactoryImpl.getInstance().createParameter(Parameter.VALUE, "CAL-ADDRESS");
			mvp.getParameters().add(mvpParam);

		} catch (URISyntaxException e) {
			TokKnoxLog.e(TAG, "Failed to update iCal MVP property parameter. Exception: %s", e);
		}

		updatedEvent.setExtra("X-PGN-MVP", mvp);

		String iCalMsg = updatedEvent.getICalDefinition();
		if (iCalMsg != null) {

			ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);

			UpdateEventRequest req = new UpdateEventRequest(eventId, event.getCalendarId(), iCalMsg);
			// The cache key is the same for every update, so any earlier cached result is removed
			// first. The wait blocks the calling thread for up to one second, and a timeout or
			// error is only printed.
			spiceReqCacheKey = "UpdateEvent";

			Future<?> future = spiceMgr.removeDataFromCache(EventImpl.class, spiceReqCacheKey);
			try {
				future.get(1, TimeUnit.SECONDS);
			} catch (Exception e) {
				e.printStackTrace();
			}

			spiceMgr.execute(req, spiceReqCacheKey, -1L, spiceReqListener);

		} else {
			TokKnoxLog.e(TAG, "Failed to create new iCal definition!");
		}
	}

	/**
	 * Backs the list with the players. Display names are formatted on first display and then kept
	 * per position.
	 */
	private class MVPAdapter extends BaseAdapter {

		private UsersList players;
		private String[] playerNames;

		public MVPAdapter(@NonNull UsersList players) {
			setPlayers(players);
		}

		public void setPlayers(@NonNull UsersList players) {
			this.players = players;
			// The array is null for an empty list; with a count of zero, getView is not called for
			// any row.
			playerNames = (this.players.size() > 0 ? new String[this.players.size()] : null);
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

			if (null == convertView) {

				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_pick_mvp_list_item, parent, false);

				ViewHolder holder = new ViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.mvpIndicator = (ImageView) convertView.findViewById(R.id.mvpIndicator);

				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();

			User player = players.get(position);

			// A name is formatted only the first time its position is shown after setPlayers.
			if (playerNames[position] == null) {
				playerNames[position] = UserFormatter.formatName(player);
			}

			holder.name.setText(playerNames[position]);

			final String playerId = player.getUserId();

			// Compares against the enclosing fragment's mvpId, so notifyDataSetChanged is enough
			// to move the marker.
			holder.mvpIndicator.setImageResource((StringUtils.equals(playerId, mvpId) ? R.drawable.ic_mvp_selected : R.drawable.ic_mvp_deselected));

			// A recycled row's avatar tag holds the player ID last requested into it, so the
			// avatar is reloaded only when the row now shows a different player.
			String avatarId = (String) holder.avatar.getTag();
			if (!StringUtils.equals(avatarId, playerId)) {
				holder.avatar.setTag(playerId);
				ThumbnailUtils.loadUserAvatar(getActivity(), playerId, holder.avatar);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView avatar;
			public TextView name;
			public ImageView mvpIndicator;
		}
	}
}
