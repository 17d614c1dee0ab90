/*
 * Wraps android.util.Log with one pair of methods per level. A message is written only when DEBUG
 * is true or Log.isLoggable allows the tag at that level. The varargs overloads build the text
 * with String.format.
 */
package com.valrenex.tokknox.utils;

import android.util.Log;

public final class TokKnoxLog {

    /**
     * Compile-time switch that logs every level regardless of tag settings; while false, output
     * depends on isLoggable alone.
     */
    public static final  boolean DEBUG = false;

    public static void v(String tag, String message) {
        if (DEBUG || Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag, message);
        }
    }

    /**
     * String.format runs only after the check passes, so suppressed messages cost no formatting.
     */
    public static void v(String tag, String text, Object... args) {
        if (DEBUG || Log.isLoggable(tag, Log.VERBOSE)) {
            Log.v(tag,String.format(text, args));
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String text, Object... args) {
        if (DEBUG || Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag,String.format(text, args));
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG || Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public static void i(String tag, String text, Object... args) {
        if (DEBUG || Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag,String.format(text, args));
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG || Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String warning, Object... args) {
        if (DEBUG || Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag,String.format(warning, args));
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG || Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String error, Object... args) {
        if (DEBUG || Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag,String.format(error, args));
        }
    }
}
