/*
 * Remembers, per ID, the last-modified time last seen, so callers can tell whether a newer version
 * has arrived. One shared instance loads every entry from a private preferences file when first
 * created and keeps them in memory. Each update changes the map and writes the whole map back. All
 * public instance methods synchronise on that instance.
 */
package com.valrenex.tokknox.users.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class OrgHistory {
  private static final String PREF_FILE = "OrgHistory.pref";
  private static OrgHistory theInstance;
  private Map<String, Long> lastModified = new HashMap<>();
  private Context context;

  private OrgHistory(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    Map<String, ?> entries = pref.getAll();
    Set<String> keys = entries != null? entries.keySet() : null;
    if (keys != null) {
      for (String k : keys) {
        // Every stored value is read as a Long, which save always writes; any other type in the
        // file would throw ClassCastException here.
        lastModified.put(k, (Long) entries.get(k));
      }
    }
    this.context = context.getApplicationContext();
  }

  /**
   * The first caller's context builds the instance; contexts passed on later calls are ignored.
   */
  public static synchronized OrgHistory getInstance(@NonNull Context context) {
    if (theInstance == null) {
      theInstance = new OrgHistory(context);
    }
    return theInstance;
  }

  /**
   * An unknown ID counts as updated, and a known one only when the new time is strictly later: a
   * stored 1000 ms against a new 1000 gives false, and against 1001 gives true.
   */
  public synchronized boolean hasUpdated(@NonNull String id, @NonNull DateTime newLastModified) {
    boolean updated = true;
    if (lastModified.containsKey(id)) {
      Long old = lastModified.get(id);
      if (old >= newLastModified.getMillis()) {
        updated = false;
      }
    }
    return updated;
  }

  public synchronized void update(@NonNull String id, DateTime newLastModified) {
    if (newLastModified != null) {
      lastModified.put(id, newLastModified.getMillis());
    }
    else {
      lastModified.remove(id);
    }
    save();
  }

  /**
   * Both size checks run before any change, so a rejected call leaves the map untouched; a null
   * time removes its ID, and a repeated ID keeps its last time.
   */
  public synchronized void update(@NonNull List<String> ids, @NonNull List<DateTime> newLastModified) {
    if (ids.size() == 0) {
      throw new IllegalArgumentException("Must supply at least one ID");
    }
    if (ids.size() != newLastModified.size()) {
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
    // Clearing first makes the file mirror the map, so removed IDs vanish from storage; apply then
    // writes asynchronously.
    edit.clear();
    for (String k : lastModified.keySet()) {
      edit.putLong(k, lastModified.get(k));
    }
    edit.apply();
  }
}
