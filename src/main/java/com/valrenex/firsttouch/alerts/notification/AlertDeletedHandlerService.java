/*
 * Deletes the message named by an intent's "Extras.messageId" extra from a SpiceAlertsCache,
 * working on the IntentService worker thread. The cache is started when the service is created and
 * stopped when it is destroyed, so one cache serves every intent handled in between. Each intent
 * blocks until the cache reports success or failure, then releases the wake lock taken by
 * AlertDeletedBroadcastReceiver.
 */
package com.valrenex.firsttouch.alerts.notification;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsCache;
import com.valrenex.firsttouch.alerts.robospice.SpiceAlertsCache;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang3.StringUtils;

public class AlertDeletedHandlerService extends IntentService {

	private SpiceAlertsCache alertsCache;

	public AlertDeletedHandlerService() {
		super("AlertDeletedHandlerService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alertsCache = new SpiceAlertsCache(this);
		alertsCache.start();
	}

	@Override
	public void onDestroy() {
		alertsCache.stop();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String msgId = intent.getStringExtra("Extras.messageId");
		// A missing or blank id skips deletion but still reaches the wake-lock release below.
		if (StringUtils.isNotBlank(msgId)) {
			// Either callback counts the latch down, whichever message id it reports, so any
			// delete outcome from the cache unblocks this thread.
			final CountDownLatch latch = new CountDownLatch(1);
			final AlertsCache.Listener alertsCacheListener = new AlertsCache.SimpleListener() {
				@Override
				public void onCacheDeleted(@NonNull AlertsCache target, @NonNull String messageId) {
					latch.countDown();
				}
				@Override
				public void onCacheFailedToDelete(@NonNull AlertsCache target, @NonNull String alertId, Exception ex) {
					latch.countDown();
				}
			};
			// The listener is added before delete is called so a quick callback isn't missed. The
			// finally block removes it even if awaiting is interrupted.
			try {
				alertsCache.addListener(alertsCacheListener);
				alertsCache.delete(msgId);
				latch.await();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				alertsCache.removeListener(alertsCacheListener);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		AlertDeletedBroadcastReceiver.completeWakefulIntent(intent);
	}
}
