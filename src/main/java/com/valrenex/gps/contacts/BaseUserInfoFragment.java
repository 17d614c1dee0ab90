/*
 * Shows details for one user, given by ID in the fragment arguments. The user is loaded through a
 * users source and runs at most one of two API requests through a per-fragment SpiceManager:
 * clearing the user's newcomer status or removing the user from the current organization. The
 * in-flight request is tracked by a cache key and a request type. Both are saved in the instance
 * state, so a recreated fragment can reattach to the request, or read its stored result, in
 * onStart. The host activity must implement both listener interfaces, since onAttach casts it to
 * each. Subclasses hook in by overriding the protected onX callbacks.
 */
package com.valrenex.gps.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.gps.library.R;
import com.valrenex.gps.users.model.GpsOrgCategory;
import com.valrenex.tokknox.ui.AlertDialogFragment;
import com.valrenex.tokknox.users.UserFormatter;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersSource;
import com.valrenex.tokknox.users.robospice.UserApiService;
import com.valrenex.tokknox.users.robospice.model.SpiceUsersSource;
import com.valrenex.tokknox.users.robospice.request.ClearUserNewStatusRequest;
import com.valrenex.tokknox.users.robospice.request.RemoveOrgUsersRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class BaseUserInfoFragment extends Fragment {

    private static final String ARGS_KEY_HIDE_MESSAGE_OPTION = "ArgsKey.hideMsgOption";

    private static final String ARGS_KEY_HIDE_DELETE_OPTION = "ArgsKey.hideDelOption";

    private static final String STATE_KEY_REQ_CACHE_KEY = "StateKey.spiceReqCacheKey";

    private static final String STATE_KEY_API_REQ_TYPE = "StateKey.apiReqType";

    /**
     * Values for apiReqType. -1 means no request, and the constructor and both result paths reset
     * it to that.
     */
    private static final int API_REQ_CLEAR_NEWCOMER_STATUS = 0;

    private static final int API_REQ_DELETE_USER = 1;

    /**
     * Set only from the fragment arguments in onCreate, and required there; callers fill it
     * through addFragmentArguments.
     */
    protected String userId;

    /**
     * Null until the users source reports a load. It also goes back to null when the user is not
     * found, which hides the delete action.
     */
    protected User user;

    protected boolean hideMessageOption;

    protected boolean hideDeleteOption;

    private UsersSource usersSource;

    private UsersSource.UsersSourceListener usersSourceListener;

    private SpiceManager spiceMgr;

    private PendingRequestListener<StringSet> spiceReqListener;

    /**
     * Non-null exactly while a request is pending. removeUserFromOrganization refuses to start
     * while it is set, and onStart uses it to reattach.
     */
    private String spiceReqCacheKey;

    private int apiReqType;

    protected OnNewcomerStatusClearedListener onNewcomerStatusClearedListener;

    protected OnUserRemovedListener onUserRemovedListener;

    public BaseUserInfoFragment() {
        // Each fragment instance has its own manager, started in onStart and stopped in onStop.
        spiceMgr = new SpiceManager(UserApiService.class);
        apiReqType = -1;
    }

    // ====================================================================================================
    // Static methods

    protected static void addFragmentArguments(@NonNull Bundle args, @NonNull String userId, boolean hideMessageOption, boolean hideDeleteOption) {
        // This key is a literal rather than a constant, so it must stay identical to the one read
        // in onCreate.
        args.putString("FragArgKeys.UserId", userId);
        args.putBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION, hideMessageOption);
        args.putBoolean(ARGS_KEY_HIDE_DELETE_OPTION, hideDeleteOption);
    }

    // ====================================================================================================
    // Life cycle methods

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the activity lacks that interface, so the host
        // must implement both.
        onNewcomerStatusClearedListener = (OnNewcomerStatusClearedListener) activity;
        onUserRemovedListener = (OnUserRemovedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("FragArgKeys.UserId");
            hideMessageOption = args.getBoolean(ARGS_KEY_HIDE_MESSAGE_OPTION);
            hideDeleteOption = args.getBoolean(ARGS_KEY_HIDE_DELETE_OPTION);
        }
        // Fails fast when arguments are absent or carry no user ID; nothing below can work without
        // it.
        if (userId == null) {
            throw new IllegalArgumentException("Missing the ID of the user in fragment arguments or saved instance state");
        }

        // Both values are written only while a request was pending. With no saved key,
        // spiceReqCacheKey stays null and apiReqType keeps -1.
        if (savedInstanceState != null) {
            spiceReqCacheKey = savedInstanceState.getString(STATE_KEY_REQ_CACHE_KEY);
            apiReqType = savedInstanceState.getInt(STATE_KEY_API_REQ_TYPE, -1);
        }

        usersSource = new SpiceUsersSource(getActivity());
        usersSourceListener = new UsersSource.SimpleUsersSourceListener() {

            @Override
            public void onUserLoaded(UsersSource source, User user) {
                BaseUserInfoFragment.this.user = user;
                // Rebuilding the menu makes onPrepareOptionsMenu recheck delete visibility against
                // the newly loaded or cleared user.
                getActivity().supportInvalidateOptionsMenu();
                BaseUserInfoFragment.this.onUserLoaded();
            }

            @Override
            public void onUserNotFound(UsersSource source, String userId) {
                BaseUserInfoFragment.this.user = null;
                getActivity().supportInvalidateOptionsMenu();
                BaseUserInfoFragment.this.onUserNotFound();
            }

        };

        spiceReqListener = new PendingRequestListener<StringSet>() {

            @Override
            public void onRequestFailure(SpiceException e) {
                // Cleared first so another request can be started from the failure callbacks.
                spiceReqCacheKey = null;

                if (e != null) {
                    e.printStackTrace();
                }

                // Any type other than the newcomer request, including -1, takes the delete path
                // and dismisses the progress dialog.
                if (apiReqType == API_REQ_CLEAR_NEWCOMER_STATUS) {
                    BaseUserInfoFragment.this.onClearNewcomerStatusRequestFailed();
                }
                else {
                    ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                    BaseUserInfoFragment.this.onDeleteUserRequestFailed();
                }
                apiReqType = -1;
            }

            @Override
            public void onRequestSuccess(StringSet result) {
                if (result != null) {
                    // An empty or null result set counts as failure. For example, a result of size
                    // 0 calls onRequestFailure(null), which clears the key, reports the failure
                    // for the current type and resets the type to -1.
                    if (result.size() > 0) {
                        spiceReqCacheKey = null;

                        if (apiReqType == API_REQ_CLEAR_NEWCOMER_STATUS) {
                            // Updates the local model as well, so onUserLoaded will not send the
                            // request again for this object.
                            user.setNewcomer(false);
                            BaseUserInfoFragment.this.onClearNewcomerStatusRequestSucceeded();
                        }
                        else {
                            ProgressUtils.dismissProgressDialog(BaseUserInfoFragment.this);
                            BaseUserInfoFragment.this.onDeleteUserRequestSucceeded();
                        }
                        apiReqType = -1;
                    }
                    else {
                        onRequestFailure(null);
                    }
                }
                else {
                    onRequestFailure(null);
                }
            }

            @Override
            public void onRequestNotFound() {
                // Called when addListenerIfPending finds nothing running, for example when the
                // request finished while the fragment was stopped. The stored result under the
                // same key is read and delivered to this same listener.
                spiceMgr.getFromCache(StringSet.class, spiceReqCacheKey, 0L, this);
            }

        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key and type are saved only while a request is in flight, matching the restore in
        // onCreate.
        if (spiceReqCacheKey != null) {
            outState.putString(STATE_KEY_REQ_CACHE_KEY, spiceReqCacheKey);
            outState.putInt(STATE_KEY_API_REQ_TYPE, apiReqType);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        usersSource.addListener(usersSourceListener);
        ((SpiceUsersSource) usersSource).start();

        spiceMgr.start(getActivity());

        // A pending request takes priority over loading the user, so the user is not reloaded
        // while a saved request is reattached.
        if (spiceReqCacheKey != null) {
            spiceMgr.addListenerIfPending(StringSet.class, spiceReqCacheKey, spiceReqListener);
        }

        else if (user == null) {
            // Loads only when no user is held yet, so a return from the background keeps the
            // already loaded user.
            usersSource.load(userId, false);
        }
    }

    @Override
    public void onStop() {
        // Stops in the reverse order of onStart.
        spiceMgr.shouldStop();

        ((SpiceUsersSource) usersSource).stop();
        usersSource.removeListener(usersSourceListener);

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_user_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Without a loaded user, the delete action is always hidden.
        if (user == null) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        else {
            // Delete is shown only when all four conditions hold. For example, a session with role
            // "STAFF" in a CLUB_TEAM organization viewing another user, with hideDeleteOption
            // false, sees it. The same session viewing its own user ID does not.
            menu.findItem(R.id.action_delete).setVisible(
                    !hideDeleteOption
                            && StringUtils.equalsIgnoreCase("staff", Session.getCurrent().getRole())
                            && Session.getCurrent().getOrganizationCategory() == GpsOrgCategory.CLUB_TEAM
                            && !StringUtils.equals(Session.getCurrent().getUserId(), userId));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (R.id.action_delete == item.getItemId()) {
            // This only asks for confirmation; no request is sent from here.
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_remove_org_user_title,
                    R.string.dialog_remove_org_user_message, R.string.button_remove, -1,
                    android.R.string.cancel);
            dialog.show(getChildFragmentManager(), "RemoveUserDialog");
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // ====================================================================================================
    // Overriden and Internal methods

    protected void onUserLoaded() {
        getActivity().setTitle(UserFormatter.formatName(user));

        // Clear new user status
        if (user.isNewcomer()
                && !StringUtils.equals(Session.getCurrent().getUserId(), user.getUserId())) {
            clearNewcomerStatus();
        }
    }

    protected void onUserNotFound() {
        ProgressUtils.showError(getActivity(), R.string.error_msg_user_not_found);
    }

    protected void clearNewcomerStatus() {
        // Unlike removeUserFromOrganization, this does not check for a pending request before
        // overwriting the key and type.
        spiceReqCacheKey = "ClearUserNewStatus";
        apiReqType = API_REQ_CLEAR_NEWCOMER_STATUS;
        // Drops any result stored under this fixed key by an earlier run, so onRequestNotFound
        // cannot deliver a stale result. The wait is capped at one second, and a timeout or
        // interruption is only logged before the request runs anyway.
        Future<?> future = spiceMgr.removeDataFromCache(StringSet.class, spiceReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        spiceMgr.execute(new ClearUserNewStatusRequest(user.getUserId()), spiceReqCacheKey,
                -1L, spiceReqListener);
    }

    protected void onClearNewcomerStatusRequestSucceeded() {
        onNewcomerStatusClearedListener.onNewcomerStatusCleared(this, user);
    }

    protected void onClearNewcomerStatusRequestFailed() {
        ProgressUtils.showError(getActivity(), R.string.error_msg_clear_user_new_status);
    }

    public void removeUserFromOrganization() {
        if (spiceReqCacheKey != null) {
            // Only one request may be tracked at a time, because the key and type fields are
            // shared.
            throw new UnsupportedOperationException("Another request is in progress");
        }

        // The progress dialog is dismissed by the listener on both success and failure of the
        // delete path.
        ProgressUtils.showProgressDialog(this, R.string.progrses_msg_delete_user);

        spiceReqCacheKey = "DelOrgUsers";
        apiReqType = API_REQ_DELETE_USER;
        // Clears a stored result from an earlier removal for the same reason as in
        // clearNewcomerStatus.
        Future<?> future = spiceMgr.removeDataFromCache(StringSet.class, spiceReqCacheKey);
        try {
            future.get(1, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        spiceMgr.execute(new RemoveOrgUsersRequest(Session.getCurrent().getOrgId(), user.getUserId()),
                spiceReqCacheKey, -1L, spiceReqListener);
    }

    protected void onDeleteUserRequestSucceeded() {
        onUserRemovedListener.onUserRemoved(this, user);
    }

    protected void onDeleteUserRequestFailed() {
        ProgressUtils.showError(getActivity(), R.string.error_msg_delete_user);
    }

    protected void startChatActivity() {
        // The chat screen class is named in a string resource and loaded by reflection. If the
        // class is missing, the error is logged and no screen opens.
        String clazzName = getString(R.string.appconfig_messaging_chat_activity_class);
        Intent intent;
        try {
            intent = new Intent(getActivity(), Class.forName(clazzName));
        }
        catch (ClassNotFoundException e) {
            TokKnoxLog.e("BaseUserInfoFragment",
                    "Class %s specified in config \"appconfig_messaging_chat_activity_class\" not found!", clazzName);
            return;
        }

        intent
                .putExtra("FragArgKeys.Chat.Name", UserFormatter.formatName(user))
                .putExtra("FragArgKeys.Chat.OtherPartyId", userId)
                .putExtra("FragArgKeys.Chat.IsGroup", false);
        startActivity(intent);
    }

    // ====================================================================================================
    // Listener interfaces

    public interface OnNewcomerStatusClearedListener {
        void onNewcomerStatusCleared(@NonNull BaseUserInfoFragment fragment, @NonNull User user);
    }

    public interface OnUserRemovedListener {
        void onUserRemoved(@NonNull BaseUserInfoFragment fragment, @NonNull User user);
    }

}
