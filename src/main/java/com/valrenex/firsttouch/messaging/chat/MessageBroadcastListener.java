/*
 * Relays new, updated and deleted message broadcasts to a single listener between onStart and
 * onStop. onStart creates one receiver and intent filter per broadcast kind on first use and
 * registers each with the application context at priority 100; onStop unregisters them. A
 * registered flag on each receiver stops repeated start or stop calls from registering or
 * unregistering twice. The other party id and the group flag decide which new-message broadcasts
 * belong to this chat.
 */
package com.valrenex.firsttouch.messaging.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.notification.MessageDeletedBroadcast;
import com.valrenex.tokknox.notification.MessageUpdateBroadcast;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class MessageBroadcastListener implements ActivityLifeCycleListener {
    public interface Listener {
        void onMessageUpdated(@NonNull MessageBroadcastListener listener, @NonNull Message message);

        void onMessageDeleted(@NonNull MessageBroadcastListener listener, @NonNull String messageId);

        void onNewMessage(@NonNull MessageBroadcastListener listener, boolean silent);
    }

    private class NewMessageBroadcastReceiver extends MessageBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recipientId = intent.getStringExtra("Extras.recipientId");

            Session session = Session.getCurrent();

            // Skips messages for another organisation or for the session's alert or video group,
            // and in a group chat any recipient other than this group; outside group chats
            // otherPartyId is not compared. Skipped broadcasts return before abortBroadcast, so
            // lower-priority receivers still get them.
            if (!StringUtils.equals(intent.getStringExtra("Extras.orgId"), session.getOrgId()) ||
                StringUtils.equals(recipientId, session.getAlertGroupId()) ||
                StringUtils.equals(recipientId, session.getVideoGroupId()) ||
               (isGroupChat && !StringUtils.equals(recipientId, otherPartyId))) {
                return;
            }

            if (listener != null) {
                listener.onNewMessage(MessageBroadcastListener.this, intent.getBooleanExtra("Extras.silent", false));
            }

            // The ordered broadcast is aborted once it passes the checks, even with no listener
            // set, so receivers of lower priority do not see it.
            abortBroadcast();
        }
    }

    private class MessageUpdatedBroadcastReceiver extends MessageBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a Message parcel in the extras are dropped.
            Message message = intent.getParcelableExtra("Extras.messageId");
            if (message == null) {
                return;
            }

            if (listener != null) {
                listener.onMessageUpdated(MessageBroadcastListener.this, message);
            }
        }
    }

    private class MessageDeletedBroadcastReceiver extends MessageBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A deleted broadcast carries only the message id, and nothing is reported without
            // one; unlike new messages, neither update nor delete broadcasts are aborted.
            String msgId = intent.getStringExtra("Extras.messageId");
            if (msgId == null) {
                return;
            }

            if (listener != null) {
                listener.onMessageDeleted(MessageBroadcastListener.this, msgId);
            }
        }
    }

    /**
     * Registration is tracked here because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private abstract class MessageBroadcastReceiver extends BroadcastReceiver {
        private boolean registered;

        public boolean isRegistered() {
            return registered;
        }

        public void setRegistered(boolean registered) {
            this.registered = registered;
        }
    }

    private final Context context;

    private Listener listener;

    private String otherPartyId;
    private boolean isGroupChat;

    private NewMessageBroadcastReceiver newMsgReceiver;
    private MessageUpdatedBroadcastReceiver msgUpdateReceiver;
    private MessageDeletedBroadcastReceiver msgDeletedReceiver;

    private IntentFilter newMsgFilter;
    private IntentFilter msgUpdatedFilter;
    private IntentFilter msgDeletedFilter;

    @Inject
    public MessageBroadcastListener(@NonNull Context context) {
        // Only the application context is kept, so registering and unregistering always go through
        // the same context, whatever the caller passed.
        this.context = context.getApplicationContext();
    }

    /**
     * Read by the new-message receiver on each broadcast, so a change takes effect without
     * registering again.
     */
    public void setOtherPartyId(@NonNull String otherPartyId) {
        this.otherPartyId = otherPartyId;
    }

    public void setIsGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Do nothing
    }

    @Override
    public void onStart() {
        // The receiver and its filter are built on the first call and reused; a later call
        // registers the same instance again only if onStop unregistered it.
        if (newMsgReceiver == null || !newMsgReceiver.isRegistered()) {
            if (newMsgReceiver == null) {
                newMsgReceiver = new NewMessageBroadcastReceiver();
                newMsgFilter = new IntentFilter(NewMessageBroadcast.getIntentAction(context));
                // Priority affects only ordered broadcasts; it places this receiver ahead of
                // lower-priority ones so its abortBroadcast can stop them.
                newMsgFilter.setPriority(100);
            }
            context.registerReceiver(newMsgReceiver, newMsgFilter);
            newMsgReceiver.setRegistered(true);
        }
        if (msgUpdateReceiver == null || !msgUpdateReceiver.isRegistered()) {
            if (msgUpdateReceiver == null) {
                msgUpdateReceiver = new MessageUpdatedBroadcastReceiver();
                msgUpdatedFilter = new IntentFilter(MessageUpdateBroadcast.getIntentAction(context));
                msgUpdatedFilter.setPriority(100);
            }
            context.registerReceiver(msgUpdateReceiver, msgUpdatedFilter);
            msgUpdateReceiver.setRegistered(true);
        }
        if (msgDeletedReceiver == null || !msgDeletedReceiver.isRegistered()) {
            if (msgDeletedReceiver == null) {
                msgDeletedReceiver = new MessageDeletedBroadcastReceiver();
                msgDeletedFilter = new IntentFilter(MessageDeletedBroadcast.getIntentAction(context));
                msgDeletedFilter.setPriority(100);
            }
            context.registerReceiver(msgDeletedReceiver, msgDeletedFilter);
            msgDeletedReceiver.setRegistered(true);
        }
    }

    @Override
    public void onStop() {
        // Unregisters in the reverse order of onStart; receivers that were never created or are
        // already unregistered are skipped.
        if (msgDeletedReceiver != null && msgDeletedReceiver.isRegistered()) {
            context.unregisterReceiver(msgDeletedReceiver);
            msgDeletedReceiver.setRegistered(false);
        }
        if (msgUpdateReceiver != null && msgUpdateReceiver.isRegistered()) {
            context.unregisterReceiver(msgUpdateReceiver);
            msgUpdateReceiver.setRegistered(false);
        }
        if (newMsgReceiver != null && newMsgReceiver.isRegistered()) {
            context.unregisterReceiver(newMsgReceiver);
            newMsgReceiver.setRegistered(false);
        }
    }
}
