/*
 * Declares a locally stored alert feed: messages scoped to a set of source ids, a latest message
 * time per source, a more-available flag, batch saving, single-message deletion and loading.
 * Listeners registered here have one callback each for saved messages, a deleted message id and a
 * finished load.
 */
package com.valrenex.firsttouch.alerts.model;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public interface CachedFeed {

	List<Alert> getMessages();

	Set<String> getSourceIds();
	void setSourceIds(@NonNull Set<String> sourceIds);
	@NonNull DateTime getLatestMessageTime(@NonNull String sourceId);
	boolean hasMore();

	void saveMessages(@NonNull List<Alert> msgs);
	void deleteMessage(@NonNull String messageId);

	void load();

	void addListener(@NonNull Listener listener);
	void removeListener(@NonNull Listener listener);

	@SuppressWarnings("unused")
	public interface Listener {
		void onMessagesSaved(@NonNull CachedFeed target);
		void onMessageDeleted(@NonNull CachedFeed target, @NonNull String messageId);
		void onMessagesLoaded(@NonNull CachedFeed target);
	}
}
