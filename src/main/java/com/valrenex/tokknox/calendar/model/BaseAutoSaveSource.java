/*
 * Keeps the listener registry for AutoSaveSource implementations, so subclasses only need to call
 * notifySavedStringsLoaded once data is ready.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseAutoSaveSource implements AutoSaveSource {
    /**
     * Created lazily on the first addListener, so it stays null while no listener has ever been
     * added.
     */
    private List<AutoSaveSourceListener> listeners;

    @Override
    public void addListener(AutoSaveSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        if (listeners == null) {
            listeners = new LinkedList<>();
        }

        // A listener already in the list, judged by equals, is not added again, so it is called
        // once per notification.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(AutoSaveSourceListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Must supply the listener instance");
        }

        if (listeners != null) {
            listeners.remove(l);
        }
    }

    /**
     * Calls each listener synchronously on the calling thread, in registration order, passing the
     * same list instance to all of them.
     */
    protected void notifySavedStringsLoaded(List<SavedData> strings) {
        if (listeners == null || listeners.size() == 0) {
            return;
        }

        for (AutoSaveSourceListener l : listeners) {
            l.onSavedStringsLoaded(this, strings);
        }
    }
}
