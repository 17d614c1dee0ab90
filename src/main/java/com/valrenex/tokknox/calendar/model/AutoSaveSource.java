/*
 * Contract for an asynchronous source of saved strings. A caller registers AutoSaveSourceListener
 * objects and then calls loadSavedStrings; results arrive later through onSavedStringsLoaded as
 * SavedData rows.
 */
package com.valrenex.tokknox.calendar.model;

import java.util.List;

public interface AutoSaveSource {
    /**
     * No-op listener to subclass when only some behaviour needs overriding.
     */
    public static class SimpleAutoSaveSourceListener implements AutoSaveSourceListener {
        @Override
        public void onSavedStringsLoaded(AutoSaveSource source, List<SavedData> strings) {
            //Do nothing
        }
    }

    public static interface AutoSaveSourceListener {
        void onSavedStringsLoaded(AutoSaveSource source, List<SavedData> strings);
    }

    /**
     * In LoaderAutoSaveSource, id comes from the _id column and stringData from the requested
     * column.
     */
    public static class SavedData {
        public long id;
        public String stringData;
    }

    void addListener(AutoSaveSourceListener l);
    void removeListener(AutoSaveSourceListener l);

    void loadSavedStrings(String contentUri, String columnName);
}
