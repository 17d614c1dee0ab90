/*
 * Announces that a message was deleted by sending an ordered broadcast that carries its ID,
 * limited to this app's own package. The action is the package name plus a fixed suffix, so any
 * receiver must build it through getIntentAction.
 */
package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

public class MessageDeletedBroadcast {

    public static final String EXTRA_MSG_ID = "Extras.messageId";

    public static String getIntentAction(@NonNull Context context) {
        return context.getPackageName() + ".messaging.MessageDeleted";
    }

    public static void send(@NonNull Context context, @NonNull String messageId) {
        context.sendOrderedBroadcast(new Intent().setAction(getIntentAction(context)).setPackage(context.getPackageName()).putExtra(EXTRA_MSG_ID, messageId), null);
    }

}
