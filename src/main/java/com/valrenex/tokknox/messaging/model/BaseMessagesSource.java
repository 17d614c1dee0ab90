/*
 * Gives MessagesSource implementations a shared listener registry and one notify method per event.
 * Each notify method passes this source, plus the event's data, to every registered listener in
 * the order they were added. Subclasses call the loaded variant with a list, or the "not in cache"
 * variant when nothing was cached for a user, a group, unread messages or recent messages. No
 * listener list exists until the first addListener call, so every notify method checks for null
 * first.
 */
package com.valrenex.tokknox.messaging.model;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseMessagesSource implements MessagesSource {

    /**
     * Created lazily and stays null until a listener is first added.
     */
    private List<MessagesSource.MessagesSourceListener> listeners;

    @Override
    public void addListener(MessagesSource.MessagesSourceListener l) {
        // Null listeners are rejected here, so the notify loops never have to check each entry.
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }
        if (listeners == null) {
            listeners = new LinkedList<>();
        }
        // Adding the same listener twice keeps a single entry, so it is called once per event.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(MessagesSource.MessagesSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }
        // Removing a listener before any add, or removing one that was never added, does nothing.
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Runs the callbacks synchronously on the caller's thread in list order; with no listeners the
     * call does nothing.
     */
    protected void notifyUserMessagesListLoaded(String userId, MessagesList messages) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onUserMessagesListLoaded(this, userId, messages);
            }
        }
    }

    protected void notifyUserMessagesListNotInCache(String userId) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onUserMessagesListNotFoundInCache(this, userId);
            }
        }
    }

    protected void notifyGroupMessagesListLoaded(String groupId, MessagesList messages) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onGroupMessagesListLoaded(this, groupId, messages);
            }
        }
    }

    protected void notifyGroupMessagesListNotInCache(String groupId) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onGroupMessagesListNotFoundInCache(this, groupId);
            }
        }
    }

    protected void notifyUnreadMessages(MessagesList messages) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onUnreadMessages(this, messages);
            }
        }
    }

    protected void notifyUnreadMessagesNotInCache() {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onUnreadMessagesNotFoundInCache(this);
            }
        }
    }

    protected void notifyRecentMessages(MessagesList messages) {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onRecentMessages(this, messages);
            }
        }
    }

    protected void notifyRecentMessagesNotInCache() {
        if ((listeners != null) && (listeners.size() != 0)) {
            for (MessagesSource.MessagesSourceListener l : listeners) {
                l.onRecentMessagesNotFoundInCache(this);
            }
        }
    }
}
