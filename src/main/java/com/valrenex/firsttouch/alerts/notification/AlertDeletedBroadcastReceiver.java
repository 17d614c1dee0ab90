/*
 * Forwards each received intent to AlertDeletedHandlerService through WakefulBroadcastReceiver, so
 * a wake lock is held until the service calls completeWakefulIntent.
 */
package com.valrenex.firsttouch.alerts.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlertDeletedBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context, AlertDeletedHandlerService.class.getName());

		// Retargets the same intent at the service, so its extras, including the message id, reach
		// the service as they arrived.
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
