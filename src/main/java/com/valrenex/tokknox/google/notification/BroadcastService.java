/*
 * Handles GCM push intents one at a time on an IntentService worker thread. For data messages it
 * acts on one of three keys, "message-received", "message-updated" or "message-deleted", each
 * holding JSON whose "mid" field is a message ID. For received and updated events it fetches the
 * full message through a RoboSpice manager, which is started in onCreate and stopped in onDestroy.
 * It then blocks on a latch until the request listener fires, and rebroadcasts the result inside
 * the app. Deleted events rebroadcast only the ID, and the wakeful intent is completed once
 * handling returns normally.
 */
package com.valrenex.tokknox.google.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.request.GetMessageRequest;
import com.valrenex.tokknox.notification.MessageDeletedBroadcast;
import com.valrenex.tokknox.notification.MessageUpdateBroadcast;
import com.valrenex.tokknox.notification.NewMessageBroadcast;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the GCM broadcast service. It handles broadcasted events from the Tok-Knox server, and possibly requests additional data
 * from the server according to the broadcast content.
 */
public class BroadcastService
    extends IntentService {
    private static final String TAG = "PushNotification";

    /**
     * The Spice service for message info service.
     */
    private final SpiceManager msgSpiceMgr = new SpiceManager(MsgInfoSpiceService.class);

    /**
     * Constructor.
     */
    public BroadcastService() {
        // The string passed to the IntentService constructor names the worker thread that runs
        // onHandleIntent.
        super("PushService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting the manager here binds it to MsgInfoSpiceService before any intent is handled,
        // because onCreate runs before the first onHandleIntent call.
        msgSpiceMgr.start(this);
    }

    @Override
    public void onDestroy() {
        // The manager is asked to stop before the superclass tears the service down, so its
        // binding is released while the context is still valid.
        msgSpiceMgr.shouldStop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // An intent with empty extras skips all handling but still falls through to the
        // wakeful-intent completion below.
        if (!extras.isEmpty()) {
            final String msgType = gcm.getMessageType(intent);
            // getMessageType returns null for an intent that did not come from GCM, which is
            // logged as an error below.
            if (msgType != null) {
                switch (msgType) {
                    // This type means GCM dropped pending messages. It is only logged; nothing is
                    // fetched to catch up.
                    case GoogleCloudMessaging.MESSAGE_TYPE_DELETED:
                        TokKnoxLog.i(TAG, "Too many GCM messages accumulated on GCM server!");
                        break;
                    case GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE:

                        // The keys are checked in the order received, updated, deleted, and only
                        // the first one present is handled for a given intent.
                        if (extras.containsKey("message-received")) {
                            // Message received event broadcasted. Get message info and handle it.
                            final String msgId = getMessageId(extras.getString("message-received"));

                            if (StringUtils.isNotBlank(msgId)) {
                                // Without a logged-in session there is nothing to authenticate the
                                // fetch with, so the event is logged and dropped.
                                if (Session.getCurrent() != null) {
                                    // The latch starts at one, and both the failure and the
                                    // success callback count it down, so the await below returns
                                    // after either outcome.
                                    final CountDownLatch latch = new CountDownLatch(1);
                                    // The match is case-insensitive, so a sound extra of "SILENT"
                                    // or "silent" gives true; a missing sound extra gives false.
                                    // The value is forwarded to NewMessageBroadcast.
                                    final boolean silent = StringUtils.equalsIgnoreCase(extras.getString("sound"), "silent");

                                    // Retrieve the message info.
                                    msgSpiceMgr.execute(new GetMessageRequest(Session.getCurrent(), msgId), new RequestListener<Message>() {
                                        @Override
                                        public void onRequestFailure(final SpiceException ex) {
                                            // The failure callback checks for a null exception
                                            // before printing a stack trace, then logs the message
                                            // ID either way.
                                            if (ex != null) {
                                                ex.printStackTrace();
                                            }

                                            TokKnoxLog.e(TAG, "Failed to retrieve new message with ID %s", msgId);
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onRequestSuccess(final Message newMessage) {
                                            // Send the new message broadcast that other app components may handle.
                                            NewMessageBroadcast.send(BroadcastService.this, newMessage, silent);
                                            latch.countDown();
                                        }
                                    });

                                    // Waiting for async task to complete
                                    try {
                                        // Blocking keeps onHandleIntent from returning before the
                                        // request finishes. Returning early would complete the
                                        // wakeful intent, and once the queue is empty the
                                        // IntentService stops itself, which would run onDestroy
                                        // and stop the spice manager.
                                        latch.await();
                                    }
                                    catch (final InterruptedException ex) {
                                        // If the thread is interrupted, the stack trace is printed
                                        // and handling continues to the wakeful completion without
                                        // the fetched message.
                                        ex.printStackTrace();
                                    }
                                }
                                else {
                                    TokKnoxLog.w(TAG, "Session is null when receiving message received notification. Skipped handling.");
                                }
                            }
                            else {
                                TokKnoxLog.e(TAG, "Missing message ID in message received notification content!");
                            }
                        }
                        else if (extras.containsKey("message-updated")) {
                            // Message updated event broadcasted. Get message info and handle it.
                            final String msgId = getMessageId(extras.getString("message-updated"));

                            if (StringUtils.isNotBlank(msgId)) {
                                // The latch works the same way as for received messages: one
                                // count, released by either callback.
                                final CountDownLatch latch = new CountDownLatch(1);

                                // Retrieve the message info.
                                msgSpiceMgr.execute(new GetMessageRequest(Session.getCurrent(), msgId), new RequestListener<Message>() {
                                    @Override
                                    public void onRequestFailure(final SpiceException ex) {
                                        if (ex != null) {
                                            ex.printStackTrace();
                                        }

                                        TokKnoxLog.e(TAG, "Failed to retrieve new message with ID %s", msgId);
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onRequestSuccess(final Message updatedMessage) {
                                        // Send the updated message broadcast that other app components may handle.

                                        MessageUpdateBroadcast.send(BroadcastService.this, updatedMessage);
                                        latch.countDown();
                                    }
                                });

                                // Waiting for async task to complete
                                try {
                                    latch.await();
                                }
                                catch (final InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            else {
                                TokKnoxLog.e(TAG, "Missing message ID in message updated notification content!");
                            }
                        }
                        else if (extras.containsKey("message-deleted")) {
                            // Message deleted event broadcasted. Get message info and handle it.
                            final String msgId = getMessageId(extras.getString("message-deleted"));

                            // A deleted message is not fetched from the server; only its ID is
                            // rebroadcast.
                            if (StringUtils.isNotBlank(msgId)) {
                                // Send the deleted message broadcast that other app components may handle.
                                MessageDeletedBroadcast.send(this, msgId);
                            }
                            else {
                                TokKnoxLog.e(TAG, "Missing message ID in message deleted notification content!");
                            }
                        }

                        break;
                    // Any other GCM message type is logged and otherwise ignored.
                    default:
                        TokKnoxLog.w(TAG, "Ignored GCM message type: %s", msgType);
                        break;
                }
            }
            else {
                TokKnoxLog.e(TAG, "Received intent is not a GCM intent!");
            }
        }

        // Completing the wakeful intent releases the wake lock held for this intent. It is reached
        // for every intent whose handling returns normally, including empty and non-GCM ones.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Gets the message ID from the JSON message ID content.
     * 
     * @param content the message ID JSON string.
     * @return the message ID string.
     */
    private String getMessageId(final String content) {
        // The result stays null when parsing fails; callers treat null as a missing ID through
        // isNotBlank.
        String messageId = null;

        try {
            final JSONObject json = new JSONObject(content);
            // For content {"mid":"42"} the result is "42"; when "mid" is absent, optString returns
            // the given null fallback.
            messageId = json.optString("mid", null);
        }
        catch (final JSONException ex) {
            TokKnoxLog.e(TAG, "Failed to deserialize JSON message notification content: %s", content);
        }

        return messageId;
    }
}
