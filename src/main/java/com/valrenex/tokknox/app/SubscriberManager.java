package com.valrenex.tokknox.app;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps an ordered, duplicate-free list of subscribers, created on the first add.
 */
public class SubscriberManager<T> {

  private List<T> subscribers;

  public void add(@NonNull T subscriber) {
    if (subscribers == null) {
      subscribers = new LinkedList<>();
    }
    // contains compares with equals in a linear scan, so equal subscribers are stored only once.
    if (!subscribers.contains(subscriber)) {
      subscribers.add(subscriber);
    }
  }

  public void remove(@NonNull T subscriber) {
    if (subscribers != null) {
      subscribers.remove(subscriber);
    }
  }

  @NonNull
  public Iterable<T> getSubscribers() {
    // Before any add, this returns an empty immutable list, so callers need no null check.
    // Otherwise the live list is returned, and adding or removing during iteration can throw
    // ConcurrentModificationException.
    return subscribers != null ? subscribers : Collections.<T>emptyList();
  }
}
