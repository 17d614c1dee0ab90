package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A helper class containing keys used in notifications.
 */
public final class NotificationKeys {

    public static final String INTENT_KEY_NOTIFICATION_TITLE = "Notification.Title";
    public static final String INTENT_KEY_NOTIFICATION_TEXT = "Notification.Text";
    public static final String INTENT_KEY_NOTIFICATION_ICON_RES_ID = "Notification.IconResId";
    public static final String INTENT_KEY_NOTIFICATION_RESULT_INTENT_CLASS = "Notification.ResultIntentClass";
    public static final String INTENT_KEY_NOTIFICATION_INFO = "Notification.Info";

    public static final String CONTENT_KEY_MESSAGE_ID = "mid";
    public static final String CONTENT_KEY_USER_ID = "uid";
    public static final String CONTENT_KEY_GROUP_ID = "gid";
    public static final String CONTENT_KEY_EVENT_ID = "eid";
    /**
     * Holds the same key as CONTENT_KEY_MESSAGE_ID, so an alert ID and a message ID are read from
     * the same field.
     */
    public static final String CONTENT_KEY_ALERT_ID = "mid";

    /**
     * Message type constants
     */
    public static final String TYPE_MESSAGE_RECEIVED = "message-received";
    public static final String TYPE_MESSAGE_UPDATED = "message-updated";
    public static final String TYPE_MESSAGE_DELETED = "message-deleted";
    public static final String TYPE_GROUP_ADDED = "group-added";
    public static final String TYPE_GROUP_UPDATED = "group-updated";
    public static final String TYPE_GROUP_DELETED = "group-deleted";
    public static final String TYPE_EVENT_ADDED = "event-added";
    public static final String TYPE_EVENT_UPDATED = "event-updated";
    public static final String TYPE_EVENT_DELETED = "event-deleted";
    public static final String TYPE_ALERT_RECEIVED = "alert-received";
    public static final String TYPE_USER_UPDATED = "user-updated";

    public static final String SOUND = "sound";
    /**
     * Value of the SOUND field that marks a notification as silent.
     */
    public static final String SOUND_SILENT = "silent";

    public static String getMessageReceivedIntentAction(Context context) {
        // Must stay identical to NewMessageBroadcast.getIntentAction so that intents built here
        // reach the same receivers.
        return context.getPackageName() + ".messaging.MessageReceived";
    }

    /**
     * Create an intent using the message-received action.
     *
     * @param context Context object which holds package info
     * @return An intent object using message-received action
     */
    public static Intent createMessageReceivedIntent(Context context) {
        // Unlike NewMessageBroadcast.send, this sets no package, so the intent is not limited to
        // this app.
        final Intent intent = new Intent();
        intent.setAction(getMessageReceivedIntentAction(context));
        return intent;
    }

    /**
     * Create an intent using the message-received action, with the message URI as its data.
     *
     * @param context Context object which holds package info
     * @param msgId ID of message being processed
     * @param senderId user ID of message's sender
     * @param receiverId group ID of where message is sent to
     * @return An intent object using message-received action
     */
    public static Intent createMessageReceivedIntent(Context context, String msgId, String senderId, String receiverId) {
        Intent intent = new Intent();
        intent.setAction(getMessageReceivedIntentAction(context));
        intent.setData(Uri.parse(String.format("tokknox://%s/notifications/messages/%s", context.getPackageName(), msgId)));
        return intent;
    }

}
