/*
 * Persists each user's wallpaper URL list as one JSON string in a private shared-preferences file,
 * keyed by user ID. get returns null when nothing is stored or the JSON fails to parse. set
 * removes the key for a null or empty list, so a list written here is never read back as empty.
 */
package com.valrenex.tokknox.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.valrenex.tokknox.gson.GsonFactory;

import java.lang.reflect.Type;
import java.util.List;

public final class UserWallpapers
{
    private static final String WALLPAPERS_PREF_FILE = "Wallpapers.pref";

    public static List<String> get(@NonNull Context context, @NonNull String userId)
    {
        List<String> ret = null;
        SharedPreferences pref = context.getSharedPreferences(WALLPAPERS_PREF_FILE, Context.MODE_PRIVATE);
        String json = pref.getString(userId, null);
        if (json != null) {
            Type type = new TypeToken<List<String>>(){}.getType();
            try {
                ret = GsonFactory.obtain().fromJson(json, type);
            } catch (Exception e) {
                // A parse failure is printed and reported as null, the same as a missing entry.
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static void set(@NonNull Context context, @NonNull String userId, List<String> urls)
    {
        String json = null;
        if (urls != null && urls.size() > 0) {
            json = GsonFactory.obtain().toJson(urls);
        }
        SharedPreferences pref = context.getSharedPreferences(WALLPAPERS_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        if (json != null) edit.putString(userId, json);
        else edit.remove(userId);
        // apply commits asynchronously but updates the in-memory preferences at once, so a later
        // get in the same process sees the new list.
        edit.apply();
    }
}
