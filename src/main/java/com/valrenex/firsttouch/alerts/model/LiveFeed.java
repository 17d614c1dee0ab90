/*
 * Declares a remote alert feed whose sources arrive as a map from source id to a DateTime, which
 * can be loaded and asked to delete a batch of message ids. Listeners hear when a load starts,
 * each batch of loaded alerts and when the load completes. For deletions they get either a split
 * into deleted and failed ids or a single exception covering the whole requested set.
 */
package com.valrenex.firsttouch.alerts.model;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface LiveFeed {

	void setSources(@NonNull Map<String,DateTime> sourceDateTimes);
	Set<String> getSourceIds();
	void load();
	void deleteMessages(@NonNull Set<String> messageIds);

	void addListener(@NonNull Listener listener);
	void removeListener(@NonNull Listener listener);

	@SuppressWarnings("unused")
	public interface Listener {
		void onLoadStarted(@NonNull LiveFeed target);
		void onMessagesLoaded(@NonNull LiveFeed target, @NonNull List<Alert> msgs);
		void onLoadCompleted(@NonNull LiveFeed target);
		/**
		 * deletedIds and failedIds together make up the requested ids.
		 */
		void onMessageDeletionResult(@NonNull LiveFeed target, @NonNull Set<String> deletedIds, @NonNull Set<String> failedIds);
		/**
		 * Unlike onMessageDeletionResult, this reports the whole requested set as one outcome, and
		 * its exception parameter is not marked non-null.
		 */
		void onMessageDeletionError(@NonNull LiveFeed target, @NonNull Set<String> requestedIds, Exception ex);
	}
}
