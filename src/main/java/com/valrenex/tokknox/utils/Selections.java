/*
 * A Set backed by a private HashSet that notifies its Observers whenever a mutating call actually
 * changes the contents. Each mutator checks the backing set's result, or its emptiness for clear,
 * and sets the changed flag before notifying; calls that change nothing stay silent. Read methods
 * delegate directly to the backing set.
 */
package com.valrenex.tokknox.utils;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Set;

public class Selections<E> extends Observable implements Set<E> {

    private Set<E> data = new HashSet<E>();

    @Override
    public boolean add(E object) {
        if (data.add(object)) {
            // setChanged must come first: Observable's notifyObservers does nothing unless the
            // changed flag is set, and it clears the flag afterwards. Observers receive a null
            // argument, so they re-read the set themselves.
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        if (data.addAll(collection)) {
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    @Override
    public void clear() {
        // Checked so that clearing an already empty set sends no notification.
        if (!data.isEmpty()) {
            data.clear();
            setChanged();
            notifyObservers();
        }
    }

    @Override
    public boolean contains(Object object) {
        return data.contains(object);
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return data.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        // Removing through this iterator changes the backing set directly, so no observer is
        // notified.
        return data.iterator();
    }

    @Override
    public boolean remove(Object object) {
        if (data.remove(object)) {
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        if (data.removeAll(collection)) {
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        if (data.retainAll(collection)) {
            setChanged();
            notifyObservers();
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        return data.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return data.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] array) {
        return data.toArray(array);
    }
}
