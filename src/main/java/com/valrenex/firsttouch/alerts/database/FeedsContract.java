/*
 * Names for the Feeds cache table and its columns, held as constants. Neither class can be
 * instantiated, and the _ID column name comes from BaseColumns.
 */
package com.valrenex.firsttouch.alerts.database;

import android.provider.BaseColumns;

public final class FeedsContract implements BaseColumns {
    public static final String TABLE_NAME = "Feeds";

    private FeedsContract() {
    }

    public final class Columns {
        public static final String MESSAGE_ID = "MessageId";
        public static final String ORG_ID = "OrgId";
        public static final String GROUP_ID = "GroupId";
        public static final String CREATED_TIME = "CreatedTime";
        public static final String JSON_MESSAGE = "JsonMessage";

        private Columns() {
        }
    }
}
