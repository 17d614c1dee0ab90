package com.valrenex.tokknox.calendar.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.BaseColumns;

public final class CalendarsContract {

    private CalendarsContract() {
        // Prevent instantiation
    }

    /**
     * Content provider table container
     */
    public static class Calendars implements BaseColumns {
        public static final String TABLE_NAME = "Calendars";
    }

    /**
     * Content provider table container
     */
    public static class Events implements BaseColumns {
        public static final String TABLE_NAME = "Events";
    }

    /**
     * Content provider table container
     */
    public static class Instances implements BaseColumns {
        public static final String TABLE_NAME = "Instances";
    }

    /**
     * Content provider table container
     */
    public static class Locations implements BaseColumns {
        public static final String TABLE_NAME = "Locations";
        public static final String COLUMN_NAME_LOCATION_NAME = "Name";
        public static final String COLUMN_NAME_LATITUDE = "Latitude";
        public static final String COLUMN_NAME_LONGITUDE = "Longitude";
        public static final String COLUMN_NAME_ADDRESS = "Address";

        /**
         * Built lazily by getContentUri and shared by every caller in the process; it stays null
         * until a metadata lookup succeeds.
         */
        private static Uri CONTENT_URI = null;

        /**
         * Reads the package's own metadata through the PackageManager. If the package lookup
         * throws NameNotFoundException, the method returns null and the next call tries again.
         * After a success, the first caller's authority is reused whatever context later callers
         * pass.
         */
        public static Uri getContentUri(Context context) {

            if (CONTENT_URI == null) {
                try {
                    ApplicationInfo ai =
                        context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                    String authority =
                        ai.metaData.getString("com.valrenex.tokknox.metadata.ContentProviderAuthority");
                    CONTENT_URI = Uri.parse("content://" + authority + ".calendar/" + TABLE_NAME);
                } catch (PackageManager.NameNotFoundException e) {
                    // No way to check Application specific MetaData
                }
            }

            return CONTENT_URI;
        }
    }

    /**
     * Content provider table container
     */
    public static class SubLocations implements BaseColumns {
        public static final String TABLE_NAME = "SubLocations";
        public static final String COLUMN_NAME_NAME = "Name";

        /**
         * Cached the same way as the Locations URI and kept separately from it, so each table
         * resolves its own authority lookup once.
         */
        private static Uri CONTENT_URI = null;

        public static Uri getContentUri(Context context) {

            if (CONTENT_URI == null) {
                try {
                    ApplicationInfo ai =
                        context.getPackageManager().getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                    String authority =
                        ai.metaData.getString("com.valrenex.tokknox.metadata.ContentProviderAuthority");
                    CONTENT_URI = Uri.parse("content://" + authority + ".calendar/" + TABLE_NAME);
                } catch (PackageManager.NameNotFoundException e) {
                    // No way to check Application specific MetaData
                }
            }

            return CONTENT_URI;
        }

    }

    /**
     * Content provider table container
     */
    public static class WritableCalendars implements BaseColumns {
        public static final String TABLE_NAME = "WritableCalendars";
    }

    public static class WritesCalendar implements BaseColumns {
        public static final String TABLE_NAME = "WritesCalendar";
    }
}
