/*
 * Keeps a list of distinct event titles in memory. The constructor loads the list once from a JSON
 * array in a private SharedPreferences file and sorts it. saveTitle appends a new title and writes
 * the whole list back as JSON, so titles saved later sit unsorted at the end until the next
 * construction.
 */
package com.valrenex.firsttouch.calendar.interactor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.valrenex.tokknox.gson.GsonFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferenceEventTitleSource implements EventTitleSource {

    private static final String EVENT_TITLE_PREF_FILE = "EventTitles";

    private static final String PREF_KEY_TITLES = "Titles";

    private final List<String> titles;

    private final Context context;

    @Inject
    public PreferenceEventTitleSource(@NonNull Context context) {
        // Holding the application context keeps a shorter-lived context passed in, such as an
        // Activity, from being retained.
        this.context = context.getApplicationContext();

        SharedPreferences pref = context.getSharedPreferences(EVENT_TITLE_PREF_FILE, Context.MODE_PRIVATE);
        if (pref.contains(PREF_KEY_TITLES)) {
            titles = GsonFactory.obtain().fromJson(pref.getString(PREF_KEY_TITLES, "[]"), new TypeToken<ArrayList<String>>() {}.getType());
        } else {
            titles = new ArrayList<>();
        }

        if (titles.size() > 1) {
            Collections.sort(titles);
        }
    }

    @NonNull
    @Override
    public List<String> getSavedTitles() {
        // Returns a copy so callers cannot change the cached list.
        return new ArrayList<>(titles);
    }

    @Override
    public void saveTitle(@NonNull String title) {
        // Duplicates are detected by exact, case-sensitive string equality; a repeat title causes
        // no write.
        if (!titles.contains(title)) {
            titles.add(title);
            SharedPreferences sharedPreferences = context.getSharedPreferences(EVENT_TITLE_PREF_FILE, Context.MODE_PRIVATE);
            sharedPreferences
                .edit()
                .putString(PREF_KEY_TITLES, GsonFactory.obtain().toJson(titles))
                .apply();
        }
    }
}
