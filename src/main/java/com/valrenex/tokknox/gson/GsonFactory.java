/*
 * Builds Gson instances that understand Uri, PollOption and Joda-Time types, and hands out one
 * lazily created shared instance.
 */
package com.valrenex.tokknox.gson;

import android.net.Uri;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valrenex.tokknox.messaging.model.PollOption;

public class GsonFactory {

    private static Gson theInstance;

    static {
        theInstance = null;
    }

    public static Gson create() {
        final GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriConverter())
                .registerTypeAdapter(PollOption.class, new PollOption.TypeAdapter());
        return Converters.registerAll(builder).create();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; create, by
     * contrast, returns a fresh instance on every call.
     */
    public synchronized static Gson obtain() {
        if (theInstance == null) {
            theInstance = create();
        }
        return theInstance;
    }

}
