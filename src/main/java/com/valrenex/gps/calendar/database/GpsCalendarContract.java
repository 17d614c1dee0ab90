/*
 * Holds the table names, column names and content URIs for two content-provider tables, Uniforms
 * and Teams. Each nested class builds its URI on the first call to getContentUri and caches it in
 * its own static field. The URI comes from the ContentProviderAuthority meta-data entry in the app
 * manifest, followed by ".calendar/" and the table name. A Context is needed only for that first
 * successful build; later calls return the cached value.
 */
package com.valrenex.gps.calendar.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Data contract for GpsCalendar content provider
 */
public final class GpsCalendarContract {

    // Prevent instantiation
    private GpsCalendarContract() {}

    /**
     * The Uniforms table
     *
     * [URI] content://${ContentProviderAuthority}.calendar/Uniforms
     */
    public static class Uniforms implements BaseColumns {

        /**
         * Also used as the last path segment of the content URI.
         */
        public static final String TABLE_NAME = "Uniforms";

        /**
         * The Teams table uses the same "Name" column name.
         */
        public static final String COLUMN_NAME_UNIFORM_NAME = "Name";

        // CONTENT_URI
        private static Uri CONTENT_URI = null;

        /**
         * If the app's own package can't be found, this returns null and leaves the cache null, so
         * the next call tries again.
         */
        public static Uri getContentUri(Context context) {

            if ( null == CONTENT_URI ) {

                try {

                    // GET_META_DATA is needed so that ai.metaData is filled with the manifest's
                    // meta-data entries.
                    final ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );

                    final String authority = ai.metaData.getString( "com.valrenex.tokknox.metadata.ContentProviderAuthority" );

                    CONTENT_URI = Uri.parse( "content://" + authority + ".calendar/" + TABLE_NAME );
                } catch ( final PackageManager.NameNotFoundException nnfe ) {
                    // Ignore
                }
            }

            return CONTENT_URI;
        }
    }

    /**
     * The Teams table
     *
     * [URI] content://${ContentProviderAuthority}.calendar/Teams
     */
    public static class Teams implements BaseColumns {

        public static final String TABLE_NAME = "Teams";

        public static final String COLUMN_NAME_TEAM_NAME = "Name";

        // CONTENT_URI
        private static Uri CONTENT_URI = null;

        /**
         * Works like Uniforms.getContentUri but with its own cache, so each table resolves its URI
         * separately.
         */
        public static Uri getContentUri(Context context) {

            if ( null == CONTENT_URI ) {

                try {

                    // Get the application info (includes metadata)
                    final ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );

                    final String authority = ai.metaData.getString( "com.valrenex.tokknox.metadata.ContentProviderAuthority" );

                    CONTENT_URI = Uri.parse( "content://" + authority + ".calendar/" + TABLE_NAME );
                } catch ( final PackageManager.NameNotFoundException nnfe ) {
                    // Ignore
                }
            }

            return CONTENT_URI;
        }
    }
}
