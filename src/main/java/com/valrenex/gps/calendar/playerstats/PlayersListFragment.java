package com.valrenex.gps.calendar.playerstats;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.utils.UsersComparator;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a list of players. It automatically downloads the information about the players using a
 * {@linkplain UsersSource} instance.
 */
public class PlayersListFragment extends ListFragment {
	/**
	 * Callback for when a player has been selected from the list of players.
	 */
	public interface OnPlayerSelectedListener {
		/**
		 * Called after the player has been selected.
		 *
		 * @param frag The fragment
		 * @param player Information about the player
		 */
		public void onPlayerSelected(PlayersListFragment frag, User player);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement OnPlayerSelectedListener, otherwise attaching throws
		// ClassCastException.
		listener = (OnPlayerSelectedListener)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> ids = null;
		// Saved state takes precedence over the arguments after recreation.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null) {
				ids = args.getStringArrayList(ARGS_KEY_EXPECTED_PLAYER_IDS);
			}
		} else {
			ids = savedInstanceState.getStringArrayList(ARGS_KEY_EXPECTED_PLAYER_IDS);
		}
		if (ids != null && ids.size() > 0) {
			this.expectedPlayerIds = new HashSet<String>(ids);
		}

		pauseOnScrollListener = new PauseOnScrollListener(ThumbnailUtils.getImageLoader(getActivity()), false, true);
		usersSource = new SpiceUsersSource(getActivity());
		usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
			@Override
			public void onUsersLoaded(UsersSource source, UsersList users) {
				// A full load replaces any earlier players and ID set.
				playerIds = new HashSet<String>();
				players = new UsersList(users.size());
				for (User u : users) {
					// Only add players
					if (StringUtils.equalsIgnoreCase(u.getRole(), "player")) {
						players.add(u);
						playerIds.add(u.getUserId());
					}
				}
				if (expectedPlayerIds != null) {
					// Expected players missing from the full list are fetched one by one; the list
					// stays hidden until they all arrive or are reported missing.
					pendingPlayerIds = new HashSet<String>(expectedPlayerIds);
					pendingPlayerIds.removeAll(playerIds);
					if (pendingPlayerIds.size() > 0) {
						for (String userId : pendingPlayerIds) {
							usersSource.load(userId);
						}
					} else {
						// Null means nothing is pending, which is the signal onDataArrived() uses
						// to show the list.
						pendingPlayerIds = null;
					}
				} else {
					pendingPlayerIds = null;
				}
				onDataArrived();
			}

			@Override
			public void onUserLoaded(UsersSource source, User user) {
				String userId = user.getUserId();
				if (playerIds == null) {
					playerIds = new HashSet<String>();
				}
				if (players == null) {
					players = new UsersList();
				}
				// An automatic sanity check
				if (!playerIds.contains(userId)) {
					players.add(user);
					playerIds.add(userId);
				}
				// Assumes a pending set exists; a single-user result arriving while nothing is
				// pending throws a NullPointerException here.
				pendingPlayerIds.remove(userId);
				if (pendingPlayerIds.size() == 0) {
					pendingPlayerIds = null;
				}
				onDataArrived();
			}

			@Override
			public void onUserNotFound(UsersSource source, String userId) {
				TokKnoxLog.w(TAG, "User with ID %s no longer exists on the server!", userId);
				pendingPlayerIds.remove(userId);
				if (pendingPlayerIds.size() == 0) {
					pendingPlayerIds = null;
				}
				onDataArrived();
			}
		};
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView lv = getListView();
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setOnScrollListener(pauseOnScrollListener);

		// Add padding above and below the list
        if (lv.getHeaderViewsCount() == 0) {
        	// The guards keep repeated view creation on the same list from stacking extra padding
        	// views.
        	lv.addHeaderView(getActivity().getLayoutInflater().
        	        inflate(R.layout.material_list_padding, lv, false), null, false);
        }

        if (lv.getFooterViewsCount() == 0) {
        	lv.addFooterView(getActivity().getLayoutInflater().
        	        inflate(R.layout.material_list_padding, lv, false), null, false);
        }
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered before load() so a load that finishes at once is not missed.
		usersSource.addListener(usersSourceListener);
		((SpiceUsersSource)usersSource).start();
		usersSource.load();
	}

	@Override
	public void onStop() {
		((SpiceUsersSource)usersSource).stop();
		usersSource.removeListener(usersSourceListener);
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (expectedPlayerIds != null && expectedPlayerIds.size() > 0) {
			ArrayList<String> expectedPlayerIdsTemp = new ArrayList<String>(expectedPlayerIds.size());
			for (String e : expectedPlayerIds)
				expectedPlayerIdsTemp.add(e);
			outState.putStringArrayList(ARGS_KEY_EXPECTED_PLAYER_IDS, expectedPlayerIdsTemp);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Adjust the position index
		position -= l.getHeaderViewsCount();
		listener.onPlayerSelected(this, (User)getListAdapter().getItem(position));
	}

	private void onDataArrived() {
		// The adapter is only updated once no individual player loads remain outstanding.
		if (pendingPlayerIds == null) {
			PlayersAdapter adp = (PlayersAdapter)getListAdapter();
			if (adp == null) {
				adp = createAdapter();
				setListAdapter(adp);
			}
			adp.setPlayers(players);
		}
	}

	/**
	 * Ensures that all players with the following IDs are present in the list.
	 *
	 * @param ensureIds The set of IDs of the players that should be in this list
	 */
	public void ensurePlayersShown(Set<String> ensureIds) {
		if (ensureIds == null || ensureIds.size() == 0) {
			throw new IllegalArgumentException("Must supply the set of IDs");
		}

		// Before the first full load the IDs are kept as expected and resolved in onUsersLoaded();
		// the set passed in is kept as is, not copied.
		if (playerIds == null) {
			expectedPlayerIds = ensureIds;
		} else {
			for (String ensureId : ensureIds) {
				if (!playerIds.contains(ensureId)) {
					// Each missing ID is requested only once even if this is called repeatedly.
					if (pendingPlayerIds == null) {
						pendingPlayerIds = new HashSet<String>();
						pendingPlayerIds.add(ensureId);
						usersSource.load(ensureId);
					} else if (!pendingPlayerIds.contains(ensureId)) {
						pendingPlayerIds.add(ensureId);
						usersSource.load(ensureId);
					}
				}
			}
		}
	}

	/**
	 * Returns the list of players for this list adapter.
	 *
	 * @return List of players
	 */
	public UsersList getPlayers() {
		PlayersAdapter adp = (PlayersAdapter)getListAdapter();
		return adp != null ? adp.getPlayers() : new UsersList(0);
	}

	/**
	 * Returns the cached list of player names. This is a convenience method used to retrieve the list of user names this
	 * list can show.
	 *
	 * @return The list of player names
	 */
	@NonNull
	public List<String> getPlayerNames() {
		PlayersAdapter adp = (PlayersAdapter)getListAdapter();
		return adp != null ? adp.getPlayerNames() : new ArrayList<String>(0);
	}

	/**
	 * Creates a players list adapter. The method is only called in the {@link #onDataArrived()} method. If there is a
	 * need to substitute a new one, then do it before it is called for the first time.
	 *
	 * @return The players list adapter
	 */
	protected PlayersAdapter createAdapter() {
		return new PlayersAdapter(getActivity());
	}

	/**
	 * Represents the list adapter for the players list.
	 */
	protected static class PlayersAdapter extends BaseAdapter {
		public PlayersAdapter(Context context) {
			imageLoader = ThumbnailUtils.getImageLoader(context);
			comparator = UsersComparator.get(context);
		}

		/**
		 * Returns the list of players.
		 *
		 * @return List of players
		 */
		public UsersList getPlayers() {
			return data;
		}

		/**
		 * Returns the list of player names that this adapter "display". The names are constructed from the list of players
		 * that this list adapter can show.
		 *
		 * @return The player names
		 */
		@NonNull
		public List<String> getPlayerNames() {
			ArrayList<String> names;
			if (playerNames == null) {
				names = new ArrayList<String>(0);
			} else {
				int ixLen = playerNames.length;
				names = new ArrayList<String>(ixLen);
				for (int i = 0; i < ixLen; ++i) {
					if (playerNames[i] == null) {
						// Load cache
						playerNames[i] = UserFormatter.formatName(data.get(i));
					}
					names.add(playerNames[i]);
				}
			}

			return names;
		}

		public void setPlayers(@NonNull UsersList players) {
			data = players;
			if (data.size() > 1) {
				// Sorts the list passed in, so the caller's list is reordered too.
				Collections.sort(data, comparator);
			}
			// Resetting the cache keeps names aligned with the newly sorted positions.
			playerNames = data.size() > 0 ? new String[data.size()] : null;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_players_list_item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				vh.name = (TextView)convertView.findViewById(R.id.name);
				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder)convertView.getTag();

			User player = data.get(position);

			// Set name - put into cache if missing
			if (playerNames[position] == null) {
				playerNames[position] = UserFormatter.formatName(data.get(position));
			}
			vh.name.setText(playerNames[position]);

			// Set the avatar to player
			String playerId = player.getUserId();
			// The avatar tag records which player the recycled view shows, so the image is only
			// requested again when the player changes.
			if (!StringUtils.equalsIgnoreCase((String)vh.avatar.getTag(), playerId)) {
				vh.avatar.setTag(playerId);
				imageLoader.displayImage("tokknox://user/" + playerId, vh.avatar);
			}

			return convertView;
		}

		protected static class ViewHolder {
			public ImageView avatar;
			public TextView name;
		}

		private UsersList data;
		private ImageLoader imageLoader;
		private Comparator<User> comparator;
		// Cache of the player names, filled lazily
		private String[] playerNames;
	}

	private static final String TAG = "PlayersListFrag";
	private static final String ARGS_KEY_EXPECTED_PLAYER_IDS = TAG + ".expectedPlayerIds";

	private UsersSource usersSource;
	private UsersSource.UsersSourceListener usersSourceListener;
	private PauseOnScrollListener pauseOnScrollListener;
	private OnPlayerSelectedListener listener;

	private UsersList players;
	private Set<String> playerIds;
	private Set<String> expectedPlayerIds;
	private Set<String> pendingPlayerIds;
}
