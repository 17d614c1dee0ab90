/*
 * Formats a badge count: empty for zero or less, "99+" above 99.
 */
package com.valrenex.tokknox.notification;

public final class NotificationFormatter {

    public static String formatCount(int count) {
        return count > 0 ? (count > 99 ? "99+" : String.valueOf(count)) : "";
    }

}
