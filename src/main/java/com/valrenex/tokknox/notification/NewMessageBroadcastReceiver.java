/*
 * Receives new-message broadcasts and drops those flagged silent. When the current session has an
 * org, it forwards the same intent to NewMessageHandlerService as a wakeful start, which holds a
 * wake lock until the service calls completeWakefulIntent.
 */
package com.valrenex.tokknox.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

public class NewMessageBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "NewMsgBcReceiver";

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent.getBooleanExtra(NewMessageBroadcast.EXTRA_SILENT, false)) {
            TokKnoxLog.i(TAG, "Quietly ignored a silent notification.");
            return;
        }
        Session currentSession = Session.getCurrent();
        if (null != currentSession && currentSession.getOrgId() != null) {
            ComponentName comp = new ComponentName(context, NewMessageHandlerService.class.getName());
            // setComponent retargets the received intent itself, so every extra set by
            // NewMessageBroadcast reaches the service unchanged.
            startWakefulService(context, (intent.setComponent(comp)));
            // Marks the ordered broadcast as handled for any receiver later in the chain.
            setResultCode(Activity.RESULT_OK);
        } else {
            TokKnoxLog.w(TAG, "Why do I receive new message broadcast when there is no signed-in org?");
        }
    }

}
