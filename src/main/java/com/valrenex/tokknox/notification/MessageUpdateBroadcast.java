/*
 * Announces a changed message by sending an ordered broadcast limited to this app's package. The
 * action is derived from the package name, as in the sibling deleted and received broadcasts.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.messaging.model.Message;

public class MessageUpdateBroadcast {

    public static final String EXTRA_MSG_ID = "Extras.messageId";
    public static final String EXTRA_MESSAGE = "Extras.message";

    public static String getIntentAction(Context context) {
        return context.getPackageName() + ".messaging.MessageUpdated";
    }

    public static void send(@NonNull Context context, @NonNull Message m) {
        // Attaches both the message ID and the whole Message object, and passes a null permission,
        // so receivers in the package need no permission.
        context.sendOrderedBroadcast(new Intent().setAction(getIntentAction(context)).setPackage(context.getPackageName()).putExtra(EXTRA_MSG_ID, m.getId()).putExtra(EXTRA_MESSAGE, m), null);
    }
}
