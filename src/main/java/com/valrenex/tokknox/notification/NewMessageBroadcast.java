/*
 * Builds and sends the ordered, package-limited broadcast for a newly received message, copying
 * its org, IDs, sender, recipient and feature into separate extras. The action string matches
 * NotificationKeys.getMessageReceivedIntentAction, and NewMessageBroadcastReceiver reads these
 * extras.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

public class NewMessageBroadcast {

    public static final String EXTRA_MSG_ID = "Extras.messageId";
    public static final String EXTRA_ORG_ID = "Extras.orgId";
    public static final String EXTRA_MSG_SENDER_ID = "Extras.senderId";
    public static final String EXTRA_MSG_RECIPIENT_ID = "Extras.recipientId";
    public static final String EXTRA_MESSAGE_FEATURE = "Extras.feature";
    public static final String EXTRA_MESSAGE = "Extras.message";
    /**
     * When true, NewMessageBroadcastReceiver drops the broadcast before starting any handling, so
     * no notification is shown.
     */
    public static final String EXTRA_SILENT = "Extras.silent";

    public static String getIntentAction(@NonNull Context context) {
        return context.getPackageName() + ".messaging.MessageReceived";
    }

    public static void send(@NonNull Context context, @NonNull Message message, boolean silent) {
        final Intent i = new Intent().setAction(getIntentAction(context)).setPackage(context.getPackageName())
            .putExtra(EXTRA_ORG_ID, message.getOrgId()).putExtra(EXTRA_MSG_ID, message.getId()).putExtra(EXTRA_MSG_SENDER_ID, message.getSenderId())
            .putExtra(EXTRA_MSG_RECIPIENT_ID, message.getRecipientId())
            .putExtra(EXTRA_MESSAGE_FEATURE, message.getFeature())
            .putExtra(EXTRA_SILENT, silent);
        // The whole Message travels alongside the flattened fields; NewMessageHandlerService reads
        // it back with getParcelableExtra to inspect the poll and attachments.
        i.putExtra(EXTRA_MESSAGE, message);
        context.sendOrderedBroadcast(i, null);
    }

}
