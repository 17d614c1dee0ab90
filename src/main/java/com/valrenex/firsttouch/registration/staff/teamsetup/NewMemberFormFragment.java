/*
 * Registration variant of the new-team-member form that builds its roster from the emails of
 * members already added in this flow instead of querying a server, and takes its organization id
 * from the registration session. newInstance packs the emails into the arguments, and onCreate
 * builds a LocalRosterRetriever from them. The base fragment gets that retriever through
 * createRosterRetriever. The retriever answers each get by posting a message to its Handler, which
 * then delivers the roster to every subscriber.
 */
package com.valrenex.firsttouch.registration.staff.teamsetup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.firsttouch.contacts.user.create.NewTeamMemberFragment;
import com.valrenex.firsttouch.registration.model.RegistrationSession;
import com.valrenex.tokknox.app.SubscriberManager;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.users.interactor.RosterRetriever;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NewMemberFormFragment extends NewTeamMemberFragment {

    private static final String ARGS_KEY_ADDED_MEMBER_EMAILS = "ArgsKey.addedMbrEmails";

    /**
     * The set is copied into a String array because a Bundle stores arrays, not sets; an empty set
     * is left out, which the retriever treats the same as no emails.
     */
    public static NewMemberFormFragment newInstance(@NonNull String role, @NonNull Set<String> addedMemberEmails) {
        Bundle args = new Bundle();
        args.putString("ArgsKey.role", role);
        if (!addedMemberEmails.isEmpty()) {
            String[] arr = new String[addedMemberEmails.size()];
            int i = 0;
            for (String s: addedMemberEmails) {
                arr[i++] = s;
            }
            args.putStringArray(ARGS_KEY_ADDED_MEMBER_EMAILS, arr);
        }
        NewMemberFormFragment frag = new NewMemberFormFragment();
        frag.setArguments(args);
        return frag;
    }

    private RosterRetriever localRosterRetriever;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] emails = null;
        Bundle args = getArguments();
        if (args != null) {
            emails = args.getStringArray(ARGS_KEY_ADDED_MEMBER_EMAILS);
        }
        // createRosterRetriever returns this field, so it is null if asked for before onCreate has
        // run.
        this.localRosterRetriever = new LocalRosterRetriever(emails);
    }

    @NonNull
    @Override
    protected RosterRetriever createRosterRetriever() {
        return this.localRosterRetriever;
    }

    @NonNull @Override public String getOrgId() {
        String orgId = null;
        RegistrationSession regSession = RegistrationSession.getCurrent();
        if (regSession != null) {
            orgId = regSession.getChildOrganizationId();
        }
        // A null, empty or whitespace-only id from the registration session falls back to the base
        // class's organization id.
        if (!StringUtils.isNotBlank(orgId)) {
            orgId = super.getOrgId();
        }
        return orgId;
    }

    /**
     * Roster source that never contacts a server: its roster is a fixed list of users carrying
     * only an email, and its lifecycle methods have nothing to save or restore.
     */
    private static class LocalRosterRetriever implements RosterRetriever {

        /**
         * The Handler is built without a Looper argument, so it binds to the Looper of the thread
         * that runs onCreate, and roster callbacks are delivered on that thread.
         */
        private MyHandler handler = new MyHandler(this);
        private SubscriberManager<Subscriber> subscriberManager = new SubscriberManager<>();
        private List<User> roster;

        public LocalRosterRetriever(@Nullable String[] emails) {
            if (emails == null) {
                // No emails gives an empty list rather than null, so subscribers always receive a
                // list.
                this.roster = Collections.emptyList();
            } else {
                this.roster = new ArrayList<>(emails.length);
                for (String s: emails) {
                    User u = new User();
                    u.setEmail(s);
                    this.roster.add(u);
                }
            }
        }

        @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        }

        @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        }

        @Override public void onStart() {
        }

        @Override public void onStop() {
        }

        @Override public void subscribe(@NonNull Subscriber subscriber) {
            this.subscriberManager.add(subscriber);
        }

        @Override public void unsubscribe(@NonNull Subscriber subscriber) {
            this.subscriberManager.remove(subscriber);
        }

        /**
         * The session and fromCache are ignored; the id is returned before any subscriber is
         * called, so the caller already holds it when onRosterLoaded runs.
         */
        @NonNull @Override public RequestId get(@NonNull Session session, boolean fromCache) {
            RequestId requestId = new RequestId("queryOrgUsers");
            handler.sendMessage(handler.obtainMessage(MyHandler.MESSAGE_GET_ROSTER, requestId));
            return requestId;
        }

        public void sendResponse(@NonNull RequestId requestId) {
            // Every current subscriber receives the same roster list for each request.
            for (Subscriber s: this.subscriberManager.getSubscribers()) {
                s.onRosterLoaded(this, requestId, this.roster);
            }
        }

    }

    private static class MyHandler extends Handler {

        public static final int MESSAGE_GET_ROSTER = 1;

        private final LocalRosterRetriever retriever;

        public MyHandler(@NonNull LocalRosterRetriever retriever) {
            super();
            this.retriever = retriever;
        }

        @Override public void handleMessage(Message msg) {
            // Only MESSAGE_GET_ROSTER is handled; its obj is the RequestId that get returned,
            // passed back unchanged.
            if (MESSAGE_GET_ROSTER == msg.what) {
                retriever.sendResponse((RequestId) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    }

}
