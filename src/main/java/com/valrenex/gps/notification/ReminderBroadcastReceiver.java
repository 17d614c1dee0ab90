package com.valrenex.gps.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

/**
 * Receives broadcast intent for handling reminder notification.
 */
public class ReminderBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "ReminderBcReceiver";

    public ReminderBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Session session = Session.getCurrent();
        // A session with an organization ID is required before the handler service is started.
        if(session != null && session.getOrgId() != null) {
            // Hand the intent over to the service while holding a wake lock
            ComponentName comp = new ComponentName(context, ReminderHandlerService.class.getName());
            // The wake lock acquired here is released by the service through
            // completeWakefulIntent.
            startWakefulService(context, intent.setComponent(comp));
            // The result code is set only when the broadcast was handed over.
            setResultCode(Activity.RESULT_OK);
        } else {
            // If there is no session open, then we should have never received the broadcast
            TokKnoxLog.w(TAG, "Why do I receive reminder broadcast when there is no signed-in org?");
        }
    }

}
