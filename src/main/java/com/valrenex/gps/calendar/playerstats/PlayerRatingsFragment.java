/*
 * Shows the users whose role is "player" for one event, with a rating and an attendance mark for
 * each, and lets staff edit them and write them back into the event. The event and the user list
 * load separately; each listener stores its result and calls onDataArrived, which waits until both
 * are present, merges the stored statistics into the rows, sorts them and binds the adapter.
 * Saving writes the edited rows into the event's statistics, rebuilds the iCalendar text and runs
 * an update request. That request's cache key survives recreation, so onStart can re-attach to a
 * pending result. Success is reported to the host activity.
 */
package com.valrenex.gps.calendar.playerstats;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.UpdateEventRequest;
import com.valrenex.tokknox.contacts.model.ContactInfo;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.XProperty;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerRatingsFragment extends ListFragment implements View.OnClickListener {
    
    private static final String TAG = "PlayerRatingsFragment";
    /**
     * Saved-state key for spiceReqCacheKey, so a recreated fragment can re-attach to an update
     * that is still running.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";
    
    /**
     * The host activity must implement this, because onAttach casts the activity to it; it is told
     * after an update succeeds.
     */
    public interface OnCompletionListener {
        void onCompletion(PlayerRatingsFragment fragment);
    }
    
    /**
     * Orders rows by rating, highest first, with ContactInfo.type holding the rating, and then by
     * name; for example, 7 sorts above 5, and two players rated 6 fall back to the name
     * comparator.
     */
    private static class RatingsComparator implements Comparator<ContactInfo> {
        /**
         * Set before each sort in onDataArrived; the comparator is one static instance, so this
         * flag is shared by every fragment.
         */
        private boolean sortByLastName;
        
        @Override
        public int compare(ContactInfo a, ContactInfo b) {
            // Returning -1 when a's rating is larger puts higher ratings first.
            return a.type > b.type ? -1 : a.type < b.type ? 1
                    : sortByLastName ? ContactInfo.LAST_NAME_COMPARATOR.compare(a, b)
                            : ContactInfo.FIRST_NAME_COMPARATOR.compare(a, b);
        }
        public void setSortByLastName(boolean value) { sortByLastName = value; }
    }
    
    private static final RatingsComparator RATING_COMPARATOR = new RatingsComparator();
    /**
     * Used for a player who has no stored statistics, or whose statistics lack a rating.
     */
    private static final int DEFAULT_RATING     = 5;
    /**
     * Used when a stored entry lacks the attendance key, so the player counts as present.
     */
    private static final boolean DEFAULT_ATTENDANCE = true;
    private static final String DEFAULT_ATTENDANCE_STR = "Yes";

    /**
     * Runs the update request; it is started in onStart and stopped in onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    private PendingRequestListener<EventImpl>   spiceReqListener;
    /**
     * Non-null only while an update is in flight: updateEvent sets it, and both success and
     * failure clear it.
     */
    private String spiceReqCacheKey;
    private OnCompletionListener onCompletionListener;
    
    /**
     * True only when the session role is "staff" at onCreate; it makes the adapter editable and
     * enables attendance toggling by row click.
     */
    private boolean allowEdit;
    
    private String eventId;
    private EventImpl theEvent;
    private EventsSource eventsSource;
    private EventsSource.EventsSourceListener eventsSourceListener;
    
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;
    /**
     * Null until the users listener runs; the rows are changed in place, with type holding the
     * rating and status holding "Yes" or "No" for attendance.
     */
    private List<ContactInfo> players;
    
    /**
     * Player id to statistics JSON, read from the event in onDataArrived; save adds entries for
     * players who lack one and writes the whole map back.
     */
    private Map<String, JSONObject> stats;
    
    private class RatingsAdapter extends BaseAdapter {
        /**
         * The same list object as the fragment's players field, so sorting and edits are seen
         * through both references.
         */
        private List<ContactInfo>   players;
        private int presentColor = getResources().getColor(R.color.green_500);
        private int absentColor = getResources().getColor(R.color.red_500);
        /**
         * When true, the plus and minus buttons are hidden and no click listener is set on them.
         */
        private boolean readOnly;
        
        private class ViewHolder {
            public ImageView avatar;
            public TextView  presence;
            public TextView name;
            public TextView rating;
            public ImageButton addBtn;
            public ImageButton subtractBtn;
        }
        
        public RatingsAdapter(boolean readOnly) {
            this.readOnly = readOnly;
        }
        
        public void setPlayers(List<ContactInfo> players) {
            this.players = players;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return players != null ? players.size() : 0;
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
            ViewHolder holder = null;
            if ( convertView == null ) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_player_ratings, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.presence = (TextView)convertView.findViewById(R.id.presenceLabel);
                holder.rating = (TextView)convertView.findViewById(R.id.rating);
                holder.addBtn = (ImageButton)convertView.findViewById(R.id.addBtn);
                // Focusable children inside a ListView row stop the row from getting item clicks;
                // turning focus off keeps onListItemClick working next to the buttons.
                holder.addBtn.setFocusable(false);
                holder.addBtn.setFocusableInTouchMode(false);
                holder.subtractBtn = (ImageButton)convertView.findViewById(R.id.subtractBtn);
                holder.subtractBtn.setFocusable(false);
                holder.subtractBtn.setFocusableInTouchMode(false);
                if ( readOnly ) {
                    // INVISIBLE rather than GONE keeps the buttons' space, so read-only rows keep
                    // the same layout.
                    holder.addBtn.setVisibility(ImageButton.INVISIBLE);
                    holder.subtractBtn.setVisibility(ImageButton.INVISIBLE);
                } else {
                    holder.addBtn.setOnClickListener(PlayerRatingsFragment.this);
                    holder.subtractBtn.setOnClickListener(PlayerRatingsFragment.this);
                }
                convertView.setTag(holder);
            }
            
            // Read back from the tag for both freshly inflated and recycled rows.
            holder = (ViewHolder)convertView.getTag();
            ContactInfo info = (ContactInfo)getItem(position);
            holder.name.setText(info.name);
            holder.rating.setText(String.valueOf(info.type));
            // Only the exact string "No" counts as absent; any other status, null included, shows
            // as present.
            if ( "No".equals(info.status) ) {
                holder.presence.setTextColor(absentColor);
                holder.presence.setText(R.string.fragment_player_rating_absent_text);
            } else {
                holder.presence.setTextColor(presentColor);
                holder.presence.setText(R.string.fragment_player_rating_present_text);
            }
            
            // Each button carries its row's ContactInfo, so onClick can change the rating without
            // looking up a position.
            holder.addBtn.setTag(info);
            holder.subtractBtn.setTag(info);
            
            // The avatar tag records which user's image was last requested for this view, so the
            // image is reloaded only when a recycled view now shows a different user, and not on
            // every notifyDataSetChanged.
            String avatarId = (String)holder.avatar.getTag();
            if ( !StringUtils.equals(avatarId, info.id) ) {
                holder.avatar.setTag(info.id);
                ThumbnailUtils.loadUserAvatar(getActivity(), info.id, holder.avatar);
            }
            
            return convertView;
        }
        
    } // class RatingsAdapter

    /**
     * The event ID is required; it is stored under "FragArgKeys.EventId", which onCreate reads
     * back and checks again.
     */
    public static PlayerRatingsFragment newInstance(String eventId) {
        if ( eventId == null )
            throw new IllegalArgumentException("Must supply the ID of the event");

        Bundle args = new Bundle();
        args.putString("FragArgKeys.EventId", eventId);
        PlayerRatingsFragment frag = new PlayerRatingsFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.onCompletionListener = (OnCompletionListener) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // Restores the cache key of an update that was pending when the previous instance saved
        // its state.
        if ( savedInstanceState != null ) {
            this.spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }
        
        Bundle args = getArguments();
        if ( args != null ) {
            eventId = args.getString("FragArgKeys.EventId");
        }
        if ( eventId == null) {
            throw new IllegalArgumentException("Must supply the event ID in fragment arguments");
        }
        
        eventsSource = new SpiceEventsSource();
        // Registered in onStart and removed in onStop; a loaded event is kept and merged once the
        // players are also present.
        eventsSourceListener = new EventsSource.SimpleEventsSourceListener () {
            @Override
            public void onEventLoaded(EventsSource source, EventImpl event) {
                theEvent = event;
                onDataArrived();
            }
            @Override
            public void onEventNotFound(EventsSource source, String id) {
                // Only logs: theEvent stays null, so onDataArrived never binds a list.
                TokKnoxLog.w(TAG, "Event with ID %s is not found!", id);
            }
        };

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded (UsersSource source, UsersList users) {
                // Keeps only users whose role is "player", ignoring case; users.size() is just an
                // upper bound for the capacity.
                final List<ContactInfo> thePlayers = new ArrayList<ContactInfo>(users.size());
                for ( User u : users ) {
                    if ( StringUtils.equalsIgnoreCase("player", u.getRole()) ) {
                        ContactInfo info = new ContactInfo();
                        info.id = u.getUserId();
                        info.name = UserFormatter.formatName(u);
                        thePlayers.add(info);
                    }
                }
                // Replaces any earlier list; ratings and attendance are filled in later by
                // onDataArrived.
                players = thePlayers;
                onDataArrived();
            }
            @Override
            public void onUsersNotFoundInCache(UsersSource source) {
                TokKnoxLog.i(TAG, "Users list not found in cache. Let's load from network.");
                // load(true) reads the cache first, as onStart notes; on a cache miss this falls
                // back to load(false), which fetches from the network.
                usersSource.load(false);
            }
        };
        
        spiceReqListener = new PendingRequestListener<EventImpl>() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                // onStart skips loading while an update is pending, so a failure reloads whichever
                // of the event or the users is still missing.
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(PlayerRatingsFragment.this);
                if ( exception != null ) {
                    exception.printStackTrace();
                }
                if ( theEvent == null ) {
                    eventsSource.load(eventId);
                }
                if ( players == null ) {
                    usersSource.load(true);
                }
                ProgressUtils.showErrorToast(getActivity(), exception, R.string.error_msg_update_failure);
            }
            @Override
            public void onRequestSuccess(EventImpl result) {
                // A null result is handled as a failure.
                if ( result != null ) {
                    spiceReqCacheKey = null;
                    ProgressUtils.dismissProgressDialog(PlayerRatingsFragment.this);
                    Toast.makeText(getActivity(), R.string.info_msg_update_event, Toast.LENGTH_SHORT).show();
                    onCompletionListener.onCompletion(PlayerRatingsFragment.this);
                } else {
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Called when addListenerIfPending finds no running request, for instance when the
                // update finished while the fragment was stopped; it then looks for the result
                // stored under the same key and hands it to this listener.
                spiceMgr.getFromCache(EventImpl.class, spiceReqCacheKey, 0L, this);
            }
        };
        
        Session session = Session.getCurrent();
        // allowEdit is fixed here from the session role; the options menu checks the role again
        // each time it is prepared.
        if ( StringUtils.equalsIgnoreCase("staff", session.getRole()) ) {
            allowEdit = true;
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Set empty text in case data fetch fails
        setEmptyText(getString(R.string.general_error_event_not_found));
        
        ListView listView = getListView();
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
        // onStart only loads data that is missing, so when a recreated view finds both already
        // held, no listener will fire; binding here fills the list.
        if ( theEvent != null && players != null ) {
            onDataArrived();
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        eventsSource.addListener(eventsSourceListener);
        ((SpiceEventsSource)eventsSource).start(getActivity());
        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource)usersSource).start();
        
        spiceMgr.start(getActivity());
        // While an update is pending, this only re-attaches to it; loading the event and users
        // waits until the failure handler runs.
        if ( spiceReqCacheKey != null ) {
            spiceMgr.addListenerIfPending(EventImpl.class, spiceReqCacheKey, spiceReqListener);
        } else {
            if ( theEvent == null ) {
                eventsSource.load(eventId);
            }
            
            // Load cached users first for fast response
            if ( players == null ) {
                usersSource.load(true);
            }
        }
    }
    
    @Override
    public void onStop() {
        // Stops the sources and removes the listeners added in onStart, so no result is delivered
        // to a stopped fragment.
        spiceMgr.shouldStop();
        ((SpiceUsersSource)usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        ((SpiceEventsSource)eventsSource).stop();
        eventsSource.removeListener(eventsSourceListener);
        super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stored only while an update is pending; otherwise onCreate restores nothing.
        if ( spiceReqCacheKey != null ) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_player_ratings, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing can be saved, shared or imported until the event and players have loaded.
        if ( theEvent == null || players == null || stats == null ) {
            menu.findItem(R.id.action_save).setVisible(false);
            menu.findItem(R.id.action_share).setVisible(false);
            menu.findItem(R.id.action_import).setVisible(false);
        } else {
            final String role = Session.getCurrent().getRole();
            if ( StringUtils.equalsIgnoreCase("staff", role) ) {
                menu.findItem(R.id.action_save).setVisible(true);
                menu.findItem(R.id.action_import).setVisible(true);
                // Once the event carries the visibility marker, which share() sets, sharing is
                // hidden; otherwise it shows only when the "pref_key_ratings_publication"
                // preference is true, and it defaults to false.
                final String beingShared = (String) theEvent.getExtra("X-PGN-PLAYERRATINGVISIBLE");
                if ( "TRUE".equalsIgnoreCase(beingShared) ) {
                    menu.findItem(R.id.action_share).setVisible(false);
                } else {
                    menu.findItem(R.id.action_share).setVisible(
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean("pref_key_ratings_publication", false)
                        );
                }
            } else {
                menu.findItem(R.id.action_save).setVisible(false);
                menu.findItem(R.id.action_share).setVisible(false);
                menu.findItem(R.id.action_import).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // Returns true for the three known items and false for anything else.
        boolean rc = true;
        
        int itemId = item.getItemId();
        if ( R.id.action_save == itemId ) {
            save();
        } else if ( R.id.action_share == itemId ) {
            // Choosing share only shows a confirmation dialog here; it does not call share().
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(
                    R.string.fragment_player_rating_share_dialog_title,
                    R.string.fragment_player_rating_share_dialog_message,
                    android.R.string.ok, -1, android.R.string.cancel
                );
            dialog.show(getChildFragmentManager(), "ConfirmShareDialog");
        } else if ( R.id.action_import == itemId ) {
            importAttendanceFromRsvp();
        } else {
            rc = false;
        }
        
        return rc;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Staff can toggle attendance by tapping a row: "No" becomes "Yes", and "Yes" or null
        // becomes "No".
        if ( allowEdit ) {
            RatingsAdapter adapter = (RatingsAdapter)l.getAdapter();
            ContactInfo info = (ContactInfo)adapter.getItem(position);
            info.status = "No".equals(info.status) ? "Yes" : "No";
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The tag is the row's ContactInfo. Ratings stay within PlayerStats.MIN_RATING and
        // MAX_RATING, so pressing plus at 10 or minus at 1 changes nothing.
        if ( R.id.addBtn == v.getId() ) {
            ContactInfo info = (ContactInfo)v.getTag();
            if ( info.type < PlayerStats.MAX_RATING ) {
                info.type++;
                ((RatingsAdapter)getListAdapter()).notifyDataSetChanged();
            }
        } else if ( R.id.subtractBtn == v.getId() ) {
            ContactInfo info = (ContactInfo)v.getTag();
            if ( info.type > PlayerStats.MIN_RATING ) {
                info.type--;
                ((RatingsAdapter)getListAdapter()).notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Called by both load listeners and by onViewCreated, and does nothing until both the event
     * and the players are present, so whichever arrives second does the work.
     */
    private void onDataArrived() {
        if ( theEvent != null && players != null ) {
            stats = PlayerStatsCompat.extract(theEvent);
            for ( ContactInfo info : players ) {
                final JSONObject playerStats = stats.get(info.id);
                if ( playerStats != null ) {
                    // Ratings are stored as strings, and save writes them with String.valueOf; a
                    // value that Integer.parseInt cannot read throws NumberFormatException.
                    final String ratingStr = playerStats.optString(PlayerStats.STATS_KEY_RATING, null);
                    if ( ratingStr != null ) {
                        info.type = Integer.parseInt(ratingStr);
                    } else {
                        info.type = DEFAULT_RATING;
                    }
                    final boolean attendanceVal = playerStats.optBoolean(PlayerStats.STATS_KEY_ATTENDANCE, DEFAULT_ATTENDANCE);
                    info.status = attendanceVal ? "Yes" : "No";
                } else {
                    // A player with no stored entry gets rating 5 and attendance "Yes".
                    info.type = DEFAULT_RATING;
                    info.status = DEFAULT_ATTENDANCE_STR;
                }
            }
            
            final String sortPref = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("pref_key_contact_name_sorting", null);
            // Last-name order applies only when the preference equals the configured last-name
            // value; a null or any other value sorts by first name.
            if ( sortPref != null && getString(R.string.appconfig_pref_contact_name_sorting_value_lastname).equals(sortPref) ) {
                RATING_COMPARATOR.setSortByLastName(true);
            } else { // always default to by first name
                RATING_COMPARATOR.setSortByLastName(false);
            }
            // Sorts the shared list in place, so the adapter, which holds the same list, sees the
            // new order.
            Collections.sort(players, RATING_COMPARATOR);
            
            // The adapter is created once, as read-only when the user cannot edit, and is then
            // only given the players again.
            RatingsAdapter adapter = (RatingsAdapter)getListAdapter();
            if ( adapter == null ) {
                adapter = new RatingsAdapter(!allowEdit);
                setListAdapter(adapter);
            }
            adapter.setPlayers(players);
            
            // Rebuilds the menu so onPrepareOptionsMenu sees that stats is now set and can show
            // the staff actions.
            getActivity().supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * The menu offers import only after the event and players are loaded, so both are non-null
     * here. For each invitee who replied, this sets the matching player's attendance; players who
     * did not reply keep their current value, and replies from non-players are ignored.
     */
    private void importAttendanceFromRsvp() {
        for ( Event.InviteeInfo rsvp : theEvent.getRepliedInvitees() ) {
            for ( ContactInfo c : players ) {
                if ( StringUtils.equals(c.id, rsvp.id) ) {
                    c.status = rsvp.attending ? "Yes" : "No";
                    break;
                }
            }
        }
        ((RatingsAdapter)getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Clears the stored statistics property, so PlayerStatsCompat.save rebuilds it from the
     * current rows, which the loop walks in displayed order.
     */
    private void save() {
        theEvent.clearExtra("X-PGN-STATISTICS");
        
        RatingsAdapter adapter = (RatingsAdapter)getListAdapter();
        int numPlayers = adapter.getCount();
        // A local map of id to player, which shadows the players field; if two rows share an id,
        // the later row wins.
        HashMap<String, ContactInfo> players = new HashMap<String, ContactInfo>();
        for ( int i = 0; i < numPlayers; i++ ) {
            ContactInfo player = (ContactInfo) adapter.getItem(i);
            
            // Entries in stats for ids that are no longer in the list are kept and saved again.
            JSONObject playerStats = stats.get(player.id);
            if ( playerStats == null ) {
                playerStats = new JSONObject();
                stats.put(player.id, playerStats);
            }
            try {
                playerStats.put(PlayerStats.STATS_KEY_RATING, String.valueOf(player.type));
                // Every status other than "No", null included, is saved as attended.
                playerStats.put(PlayerStats.STATS_KEY_ATTENDANCE, !"No".equals(player.status));
            } catch (JSONException e) {
                // Only printed, so that player's entry may be left with just some of its fields
                // updated.
                e.printStackTrace();
            }
            
            players.put(player.id, player);
        }
        PlayerStatsCompat.save(theEvent, players, stats);
        
        String iCalMsg = theEvent.getICalDefinition();
        // With no iCalendar text, nothing is sent and no progress dialog appears; only an error is
        // logged.
        if ( iCalMsg == null ) { // be conservative, report serious error
            TokKnoxLog.e(TAG, "Failed to create new iCalendar message! Saving of player ratings skipped.");
            // TODO what to display?
        } else {
            updateEvent(theEvent.getId(), theEvent.getCalendarId(), iCalMsg);
        }
    }
    
    /**
     * Marks the event as visible by setting the property to TRUE, typed as BOOLEAN, and saves it;
     * after that, onPrepareOptionsMenu hides the share action.
     */
    public void share() {
        XProperty prop = new XProperty("X-PGN-PLAYERRATINGVISIBLE", "TRUE");
        prop.getParameters().add(Value.BOOLEAN);
        theEvent.setExtra("X-PGN-PLAYERRATINGVISIBLE", prop);
        save();
    }

    private void updateEvent(String eventId, String calendarId, String iCalMsg) {
        ProgressUtils.showProgressDialog(this, R.string.progress_msg_update_event);
        UpdateEventRequest req = new UpdateEventRequest(eventId, calendarId, iCalMsg);
        // A fixed key, so only one update is tracked at a time, and the same key is saved in
        // onSaveInstanceState and re-attached in onStart.
        spiceReqCacheKey = "UpdateEvent";
        // Clear cache before waiting for the result
        Future<?> future = spiceMgr.removeDataFromCache(EventImpl.class, spiceReqCacheKey);
        try {
            // Waits for the removal for at most one second; a timeout or other error is only
            // printed, and the request runs anyway.
            future.get(1, TimeUnit.SECONDS);
        } catch (Exception ex) { ex.printStackTrace(); }
        spiceMgr.execute(req, spiceReqCacheKey, -1L, spiceReqListener);
    }
    
}
