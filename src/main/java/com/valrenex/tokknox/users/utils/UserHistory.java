/*
 * Keeps the last-modified time seen for each user ID in memory and in a private preferences file,
 * so callers can ask whether a record changed since it was last seen. A single lazily created
 * instance loads the file once. Each update changes the map and then rewrites the whole file.
 * Every public instance method synchronises on the instance.
 */
package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class UserHistory {
  private static final String PREF_FILE = "UserHistory.pref";
  private static UserHistory theInstance;
  private Map<String, Long> lastModified = new HashMap<>();
  private Context context;

  private UserHistory(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    Map<String, ?> entries = pref.getAll();
    Set<String> keys = entries != null? entries.keySet() : null;
    if (keys != null) {
      for (String k : keys) {
        lastModified.put(k, (Long) entries.get(k));
      }
    }
    this.context = context.getApplicationContext();
  }

  /**
   * A null context is rejected even when the instance already exists; otherwise only the first
   * context matters.
   */
  public static synchronized UserHistory getInstance(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Must supply the context instance");
    }
    if (theInstance == null) {
      theInstance = new UserHistory(context);
    }
    return theInstance;
  }

  /**
   * Returns true for an ID never recorded or one stored with an earlier time; an equal or later
   * stored time gives false.
   */
  public synchronized boolean hasUpdated(String id, DateTime newLastModified) {
    boolean updated = true;
    if (lastModified.containsKey(id)) {
      Long old = lastModified.get(id);
      if (old >= newLastModified.getMillis()) {
        updated = false;
      }
    }
    return updated;
  }

  public synchronized void update(String id, DateTime newLastModified) {
    if (id == null) {
      throw new IllegalArgumentException("Must supply the ID instance");
    }
    if (newLastModified != null) {
      lastModified.put(id, newLastModified.getMillis());
    }
    else {
      lastModified.remove(id);
    }
    save();
  }

  /**
   * Null or empty IDs and a missing or mismatched time list are refused before anything changes; a
   * null time removes its ID.
   */
  public synchronized void update(List<String> ids, List<DateTime> newLastModified) {
    if (ids == null || ids.size() == 0) {
      throw new IllegalArgumentException("Must supply at least one ID");
    }
    if (newLastModified == null || ids.size() != newLastModified.size()) {
      throw new IllegalArgumentException("Must supply the same number of last modified times");
    }

    int i, count = ids.size();
    DateTime dt;
    for (i = 0; i < count; ++i) {
      dt = newLastModified.get(i);
      if (dt != null) {
        lastModified.put(ids.get(i), dt.getMillis());
      }
      else {
        lastModified.remove(ids.get(i));
      }
    }
    save();
  }

  private void save() {
    SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit();
    edit.clear();
    for (String k : lastModified.keySet()) {
      edit.putLong(k, lastModified.get(k));
    }
    // commit writes synchronously, blocking the calling thread until the file is saved while the
    // instance lock is still held.
    edit.commit();
  }
}
