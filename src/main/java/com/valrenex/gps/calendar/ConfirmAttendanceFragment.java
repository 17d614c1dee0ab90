/*
 * Lets the signed-in user reply to one event invitation: players answer for themselves, while
 * staff and family answer for players linked to them by parent e-mail. onStart starts the events
 * and users sources and the SpiceManager, then loads the event and, for staff or family, the users
 * list. Each load listener stores its result and calls updateUI, which builds the reply entries
 * only once both the event and replyForPlayers are non-null. The done action turns every entry
 * into one ReplyEventInvitationRequest run under a fixed cache key. That key is kept in instance
 * state so a reply still running can be picked up again after the fragment is recreated.
 */
package com.valrenex.gps.calendar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.calendar.ui.ReplyForDialogFragment;
import com.valrenex.gps.library.R;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.model.EventsSource;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.model.SpiceEventsSource;
import com.valrenex.tokknox.calendar.robospice.request.ReplyEventInvitationRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * UI for replying to an event invitation. Players reply for themselves only;
 * staff and family reply on behalf of the players whose parent e-mail matches
 * the signed-in user.
 * <p/>
 * The options menu is invalidated whenever its dependencies change: the event
 * being loaded, the list of players to reply for being filled, and reply
 * entries being added or removed.
 *
 * @see com.valrenex.gps.calendar.ui.ReplyForDialogFragment
 */
public class ConfirmAttendanceFragment extends Fragment
        implements RadioGroup.OnCheckedChangeListener {

    /**
     * Callback the host activity must implement, since onAttach casts the activity to it. It is
     * called only when the reply request returns a response whose isSucceeded() is true.
     */
    public interface OnCompletionListener {
        public void onCompletion(ConfirmAttendanceFragment fragment);
    }

    private static final String TAG = "ConfirmAttendanceFrag";

    private OnCompletionListener listener;

    /**
     * Bundle key for spiceReqCacheKey. onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    /**
     * Bound to CalendarApiService. It is started in onStart and told to stop in onStop, so
     * requests and cache lookups only run between those two calls.
     */
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);
    private PendingRequestListener<ApiResponse> spiceReqListener;
    /**
     * Non-null only from the moment done sends a reply until the request succeeds or fails.
     * onStart uses it to reattach to a request that is still running.
     */
    private String spiceReqCacheKey;

    /**
     * This fragment requires the ID of the event at runtime.
     */
    private String eventId;

    /**
     * Stays null until onEventLoaded and is set back to null by onEventNotFound. updateUI and
     * onPrepareOptionsMenu both check it before doing anything.
     */
    private EventImpl event;
    private EventsSource eventsSource;
    private EventsSource.EventsSourceListener eventsSourceListener;
    private UsersSource usersSource;
    private UsersSource.UsersSourceListener usersSourceListener;

    /**
     * Each child is one reply entry, tagged with the ID of the user it answers for.
     */
    private ViewGroup entriesContainer;
    private ViewSwitcher viewSwitcher;

    /**
     * Maps the IDs of the players the user can still reply for to their names.
     */
    private Map<String, String> replyForPlayers;

    /**
     * Maps the IDs of all players linked to the user to their names.
     */
    private Map<String, String> linkedPlayers;

    /**
     * The ID is stored in the arguments under the same key onCreate reads back. A null ID is
     * rejected here, before the fragment is ever attached.
     */
    public static ConfirmAttendanceFragment newInstance(String eventId) {
        if (eventId == null) {
            throw new IllegalArgumentException("Must supply the ID of the event");
        }

        final Bundle args = new Bundle();
        args.putString("FragArgKeys.EventId", eventId);

        final ConfirmAttendanceFragment frag = new ConfirmAttendanceFragment();
        frag.setArguments(args);

        return frag;
    }

    /**
     * A host that does not implement OnCompletionListener fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Ensure the parent is listening
        listener = (OnCompletionListener) activity;
    }

    /**
     * Restores the pending request key, reads the event ID and builds the two sources and three
     * listeners. It does not start or load anything; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
        }
        final Bundle args = getArguments();
        if (args != null) {
            eventId = args.getString("FragArgKeys.EventId");
        }
        // The ID is read only from the arguments, so a fragment not built through newInstance
        // stops here.
        if (eventId == null) {
            throw new IllegalArgumentException(
                    "Must supply the event ID in fragment arguments or saved instance state");
        }

        eventsSource = new SpiceEventsSource();
        eventsSourceListener = new EventsSource.SimpleEventsSourceListener() {
            @Override
            public void onEventLoaded(EventsSource source, EventImpl result) {
                event = result;
                updateUI();
            }

            @Override
            public void onEventNotFound(EventsSource source, String eventId) {
                ConfirmAttendanceFragment.this.onEventNotFound();
            }
        };

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {
            @Override
            public void onUsersLoaded(UsersSource source, UsersList users) {
                final Map<String, String> newReplyForPlayers = new HashMap<String, String>();

                final String myEmail = Session.getCurrent().getUsername();
                for (User u : users) {
                    final String parentEmail = u.getStringExtras("parentEmail");
                    final String parent2Email = u.getStringExtras("parent2Email");
                    if (StringUtils.equalsIgnoreCase(parentEmail, myEmail)
                            || StringUtils.equalsIgnoreCase(parent2Email, myEmail)) {
                        newReplyForPlayers.put(u.getUserId(), UserFormatter.formatName(u));
                    }
                }
                // Both fields point at the same map at this moment. updateUI then replaces
                // replyForPlayers with a copy before removing entries, so linkedPlayers keeps the
                // full set.
                linkedPlayers = newReplyForPlayers;
                replyForPlayers = newReplyForPlayers;
                updateUI();
            }
        };
        spiceReqListener = new PendingRequestListener<ApiResponse>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // The key is cleared first so that a later onSaveInstanceState does not save a
                // request that has already finished.
                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(ConfirmAttendanceFragment.this);
                if (e != null) {
                    e.printStackTrace();
                }
                ProgressUtils.showErrorToast(getActivity(), e,
                        R.string.error_msg_confirm_attendance);
            }

            @Override
            public void onRequestSuccess(ApiResponse result) {
                // A null result means the cache lookup in onRequestNotFound found nothing. That
                // case is sent through the failure path with a null exception.
                if (result == null) {
                    TokKnoxLog.w(TAG, "Cache key %s found for api request but result not found. Treat as error.",
                            spiceReqCacheKey);
                    onRequestFailure(null);
                    return;
                }

                spiceReqCacheKey = null;
                ProgressUtils.dismissProgressDialog(ConfirmAttendanceFragment.this);
                if (result.isSucceeded()) {
                    Toast.makeText(getActivity(), R.string.info_msg_confirm_attendance,
                            Toast.LENGTH_SHORT).show();
                    // Called only on success. On failure the fragment stays in place so the user
                    // can try again.
                    listener.onCompletion(ConfirmAttendanceFragment.this);
                } else {
                    ProgressUtils.showErrorToast(getActivity(), result,
                            R.string.error_msg_confirm_attendance);
                }
            }

            // addListenerIfPending calls this when no request under the key is still running. The
            // result is then looked up in the cache under the same key and delivered to this same
            // listener, so a request that finished while the fragment was stopped still reports
            // back.
            @Override
            public void onRequestNotFound() {
                spiceMgr.getFromCache(ApiResponse.class, spiceReqCacheKey,
                        0L, this);
            }
        };

        // Any role other than staff or family gets an empty map at once. updateUI therefore does
        // not wait for a users load that onStart will never start for those roles.
        final String role = Session.getCurrent().getRole();
        if (!StringUtils.equalsIgnoreCase(role, "staff")
                && !StringUtils.equalsIgnoreCase(role, "family")) {
            replyForPlayers = new HashMap<String, String>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_confirm_attendance, container, false);

        entriesContainer = (ViewGroup) layout.findViewById(R.id.attendanceEntries);
        viewSwitcher = (ViewSwitcher) layout.findViewById(R.id.viewSwitcher);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is rebuilt while the event and player map are already held, the new
        // container is empty. The entries must be created again here, because no load callback
        // will arrive.
        if (event != null && replyForPlayers != null) {
            updateUI();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are registered before the sources start and load, so results are not missed.
        // The SpiceManager is started before addListenerIfPending is called.
        eventsSource.addListener(eventsSourceListener);
        ((SpiceEventsSource) eventsSource).start(getActivity());

        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();

        spiceMgr.start(getActivity());

        // A reply still pending from before recreation is reattached to, and the event and the
        // players are loaded as well.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(ApiResponse.class, spiceReqCacheKey, spiceReqListener);
        }
        // A kept event is not fetched again. Only the first start, or a start after
        // onEventNotFound, loads it.
        if (event == null) {
            eventsSource.load(eventId);
        }
        // replyForPlayers is null only for staff or family whose users have not loaded yet. Other
        // roles already got an empty map in onCreate.
        if (replyForPlayers == null) {
            final String role = Session.getCurrent().getRole();
            if (StringUtils.equalsIgnoreCase("staff", role)
                    || StringUtils.equalsIgnoreCase("family", role)) {
                usersSource.load();
            }
        }
    }

    @Override
    public void onStop() {
        // Listeners are removed here so that source callbacks no longer reach a stopped fragment.
        // onStart adds them back.
        spiceMgr.shouldStop();
        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);
        ((SpiceEventsSource) eventsSource).stop();
        eventsSource.removeListener(eventsSourceListener);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is saved only while a request is running. After a restore, a missing key leaves
        // spiceReqCacheKey null.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_confirm_attendance, menu);
    }

    /**
     * Both items are hidden until the event is loaded. Players always get
     * <i>done</i> only. Other users get <i>add</i> while there are players
     * left to reply for, and <i>done</i> once there is at least one entry.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (event == null) {
            menu.findItem(R.id.action_add).setVisible(false);
            menu.findItem(R.id.action_done).setVisible(false);
        } else {
            final String role = Session.getCurrent().getRole();
            if (StringUtils.equalsIgnoreCase("player", role)) {
                menu.findItem(R.id.action_add).setVisible(false);
                menu.findItem(R.id.action_done).setVisible(true);
            } else {
                menu.findItem(R.id.action_add).setVisible(replyForPlayers != null && replyForPlayers.size() > 0);
                // Done needs at least one entry. For staff or family that means a replied player
                // or one added through the add action.
                menu.findItem(R.id.action_done).setVisible(entriesContainer.getChildCount() > 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        final int id = item.getItemId();
        boolean result = false;

        if (R.id.action_done == id) {
            // 1. Hide keyboard
            // 2. Prepare replies
            // 3. Save them using {@link ReplyEventInvitationRequest}
            final View fragView = getView();
            // getView() can be null, in which case hiding the keyboard is skipped.
            if (fragView != null) {
                final InputMethodManager imeMgr = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imeMgr.hideSoftInputFromWindow(fragView.getWindowToken(), 0);
            }
            final int numViews = entriesContainer.getChildCount();
            if (numViews > 0) {
                String attendance, notes;
                final ReplyEventInvitationRequest req = new ReplyEventInvitationRequest(eventId);
                for (int i = 0; i < numViews; i++) {
                    final View v = entriesContainer.getChildAt(i);
                    // An entry checked as attending becomes ACCEPTED with no notes. Anything else
                    // becomes DECLINED, with notes written as "excuse|description", so "Sick" plus
                    // "fever" gives "Sick|fever". fillAttendanceEntry later splits that same
                    // format.
                    if (R.id.attending == ((RadioGroup) v.findViewById(R.id.answer)).getCheckedRadioButtonId()) {
                        attendance = "ACCEPTED";
                        notes = null;
                    } else {
                        attendance = "DECLINED";
                        notes = String.format("%s|%s", ((Spinner) v.findViewById(R.id.excuse)).getSelectedItem(),
                                ((EditText) v.findViewById(R.id.description)).getText().toString());
                    }
                    // The tag is the user ID set in createAttendanceEntryView.
                    req.addReply(attendance, notes, (String) v.getTag());
                }
                ProgressUtils.showProgressDialog(this, R.string.progress_msg_confirm_attendance);

                // Every reply uses the same key. Old cached data under it is removed first, so
                // onRequestNotFound cannot pick up an earlier reply's response. The removal is
                // awaited for at most one second; a timeout or error is only printed before the
                // request is executed anyway.
                spiceReqCacheKey = "ReplyEventInvite";
                final Future<?> future =
                        spiceMgr.removeDataFromCache(ApiResponse.class, spiceReqCacheKey);
                try {
                    future.get(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                spiceMgr.execute(req, spiceReqCacheKey, -1L,
                        spiceReqListener);
            }
            // The item counts as handled even when there were no entries to send.
            result = true;
        } else if (R.id.action_add == id) {
            // With more than one player to reply for, let the user choose
            // one; with exactly one, add its reply entry directly.
            int count = replyForPlayers.size();
            // With zero players left nothing happens. The add item is hidden in that case anyway.
            if (count > 1) {
                final ReplyForDialogFragment replyForDlg = ReplyForDialogFragment.newInstance(replyForPlayers);
                replyForDlg.show(getFragmentManager(), "replyForDialog");
            } else if (count == 1) {
                for (String key : replyForPlayers.keySet()) {
                    addReplyForView(key, replyForPlayers.get(key));
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * The group's tag is its entry view, set in createAttendanceEntryView. The excuse spinner and
     * description are enabled only while notAttending is checked.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        final ViewGroup parent = (ViewGroup) group.getTag();
        if (checkedId == R.id.notAttending) {
            parent.findViewById(R.id.description).setEnabled(true);
            parent.findViewById(R.id.excuse).setEnabled(true);
        } else {
            parent.findViewById(R.id.description).setEnabled(false);
            parent.findViewById(R.id.excuse).setEnabled(false);
        }
    }

    /**
     * Shows a single entry for the player to change his/her own attendance,
     * filled with the player's existing reply if there is one.
     *
     * @param event
     * @param userId
     */
    private void updateUIForPlayer(EventImpl event, String userId) {
        // Looks up the player's own earlier reply. The first call creates an entry with no name,
        // so it shows the "myself" label; later calls refill that same entry. A null record means
        // no reply yet, and the entry defaults to attending.
        Event.InviteeInfo record = null;
        for (Event.InviteeInfo info : event.getRepliedInvitees()) {
            if (info.id.equals(userId)) {
                record = info;
                break;
            }
        }
        if (entriesContainer.getChildCount() == 0) {
            final View entryView = createAttendanceEntryView(
                    getActivity().getLayoutInflater(), entriesContainer, false, userId, null);
            entriesContainer.addView(entryView, 0);
            fillAttendanceEntry(entryView, record);
        } else {
            final View entryView = entriesContainer.getChildAt(0);
            fillAttendanceEntry(entryView, record);
        }
    }

    /**
     * Rebuilds the list with one non-deletable entry per linked player who has already replied,
     * filled with that reply. Each such player is removed from playerIds, which is the live
     * replyForPlayers map, so only players not yet replied remain addable. Entries go in at index
     * 0, so they end up in reverse order of getRepliedInvitees. removeAllViews also drops any
     * unsent entries added through addReplyForView.
     */
    private void updateUIForFamily(EventImpl event, String userId,
                                   Map<String, String> playerIds) {
        entriesContainer.removeAllViews();

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        for (Event.InviteeInfo info : event.getRepliedInvitees()) {
            if (playerIds.containsKey(info.id)) {
                final View view = createAttendanceEntryView(inflater, entriesContainer, false,
                        info.id, playerIds.get(info.id));
                fillAttendanceEntry(view, info);
                entriesContainer.addView(view, 0);
                playerIds.remove(info.id);
            }
        }
        // Both are empty only when no linked players existed at all, since each removal adds one
        // entry.
        if (playerIds.size() == 0 && entriesContainer.getChildCount() == 0) {
            Toast.makeText(getActivity(), R.string.fragment_confirm_attendance_no_reply_for_players,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one entry tagged with userId. allowDelete is true only for entries added through
     * addReplyForView; their delete button gives the player back to replyForPlayers.
     */
    private View createAttendanceEntryView(LayoutInflater inflater,
                                           ViewGroup container,
                                           boolean allowDelete,
                                           final String userId, final String name) {
        final ViewGroup entryView = (ViewGroup) inflater.inflate(
                R.layout.fragment_confirm_attendance_entry, container, false);

        final RadioGroup answer = (RadioGroup) entryView.findViewById(R.id.answer);
        answer.setOnCheckedChangeListener(this);
        answer.setTag(entryView);

        // Each entry gets its own adapter over the excuses array, starting at item 0.
        // fillAttendanceEntry matches a saved excuse against these items.
        final ArrayAdapter<CharSequence> adp = ArrayAdapter.createFromResource(getActivity(),
                R.array.fragment_confirm_attendance_excuses, android.R.layout.simple_spinner_item);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner excuse = (Spinner) entryView.findViewById(R.id.excuse);
        excuse.setAdapter(adp);
        excuse.setSelection(0);

        // Show delete button only if the reply has not been persisted to
        // the server.
        final View deleteBtn = entryView.findViewById(R.id.deleteBtn);
        if (allowDelete) {
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1. put the player back into replyForPlayers
                    // 2. removeView from entriesContainer
                    replyForPlayers.put(userId, name);
                    entriesContainer.removeView(entryView);
                    // Refresh the options menu for the changed entries.
                    getActivity().supportInvalidateOptionsMenu();
                }
            });
        } else {
            deleteBtn.setVisibility(View.GONE);
        }

        // A null or empty name shows the "myself" label, which is what the player entry uses.
        if (!TextUtils.isEmpty(name)) {
            ((TextView) entryView.findViewById(R.id.instruction)).setText(name);
        } else {
            ((TextView) entryView.findViewById(R.id.instruction)).setText(
                    R.string.fragment_confirm_attendance_myself_label);
        }
        entryView.setTag(userId);
        return entryView;
    }

    /**
     * A null reply checks attending. For a declined reply, declineReason is split at the first
     * '|'. "Sick|fever" selects the excuse "Sick", or item 0 if it is not in the list, and sets
     * the description to "fever". "|fever" (sep 0) leaves the spinner alone. "Busy" (sep -1) puts
     * all of "Busy" in the description. "Sick|" leaves the description untouched.
     */
    private void fillAttendanceEntry(View entryView, Event.InviteeInfo reply) {
        final RadioGroup answer = (RadioGroup) entryView.findViewById(R.id.answer);
        if (reply != null) {
            if (reply.attending) {
                answer.check(R.id.attending);
            } else {
                answer.check(R.id.notAttending);

                int sep = reply.declineReason.indexOf('|');
                if (sep > 0) {
                    final Spinner excuse = (Spinner) entryView.findViewById(R.id.excuse);
                    final SpinnerAdapter adp = excuse.getAdapter();
                    final String excuseStr = reply.declineReason.substring(0, sep);
                    final int numExcuses = adp.getCount();
                    boolean found = false;
                    int i = 0;
                    while (!found && i < numExcuses) {
                        if (adp.getItem(i).equals(excuseStr)) {
                            found = true;
                        } else {
                            i++;
                        }
                    }
                    if (!found) {
                        i = 0;
                    }
                    excuse.setSelection(i);
                }
                if (sep < (reply.declineReason.length() - 1)) {
                    final EditText description = (EditText) entryView.findViewById(R.id.description);
                    description.setText(reply.declineReason.substring(sep + 1));
                }
            }
        } else {
            answer.check(R.id.attending);
        }
    }

    /**
     * Does nothing until both the event and replyForPlayers are set, so it is safe to call from
     * either load listener. Roles other than player, staff or family throw. The view switcher
     * moves from child 0 only once; later calls leave it as it is.
     */
    private void updateUI() {
        if (event == null || replyForPlayers == null) {
            return;
        }

        final Session current = Session.getCurrent();
        final String role = current.getRole();
        if (StringUtils.equalsIgnoreCase("player", role)) {
            updateUIForPlayer(event, current.getUserId());
        } else if (StringUtils.equalsIgnoreCase("staff", role)
                || StringUtils.equalsIgnoreCase("family", role)) {
            // The copy lets updateUIForFamily remove replied players without shrinking
            // linkedPlayers, so each rebuild starts from the full linked set.
            replyForPlayers = new HashMap<String, String>(linkedPlayers);
            updateUIForFamily(event, current.getUserId(), replyForPlayers);
        } else {
            throw new UnsupportedOperationException(
                    "ConfirmAttendanceFragment should only be shown to players, staff or family!");
        }
        getActivity().supportInvalidateOptionsMenu();
        if (viewSwitcher.getDisplayedChild() == 0) {
            viewSwitcher.showNext();
        }
    }

    /**
     * Clearing the event makes onPrepareOptionsMenu hide both items. Entries already shown are
     * left in place.
     */
    private void onEventNotFound() {
        this.event = null;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Called by parent activity to add in a reply for the chosen player at
     * {@link com.valrenex.gps.calendar.ui.ReplyForDialogFragment}.
     *
     * @param userId
     * @param name
     */
    public void addReplyForView(String userId, String name) {
        // Only players still in replyForPlayers get an entry, so the same player cannot be added
        // twice. The new entry is deletable, defaults to attending and goes last. The player is
        // then removed from the map, and the add item hides once the map is empty.
        if (replyForPlayers.containsKey(userId)) {
            // Add the entry as the last item
            final View v = createAttendanceEntryView(getActivity().getLayoutInflater(),
                    entriesContainer, true, userId, name);
            fillAttendanceEntry(v, null);
            entriesContainer.addView(v);
            replyForPlayers.remove(userId);
            // Refresh options menu to cover absence of players to add.
            getActivity().supportInvalidateOptionsMenu();
        } else {
            TokKnoxLog.w(TAG, "Player %s with ID %s seems to have replied." +
                    " Skipped adding a reply for view.", name, userId);
        }
    }
}
