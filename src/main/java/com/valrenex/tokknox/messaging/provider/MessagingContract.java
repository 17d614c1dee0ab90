/*
 * Collects the database table names used by the messaging provider, one nested class per table;
 * each implements BaseColumns, so it also inherits the standard _ID and _COUNT column names.
 */
package com.valrenex.tokknox.messaging.provider;

import android.provider.BaseColumns;

public final class MessagingContract {
    /**
     * Private so the contract is used only through its constants and never instantiated.
     */
    private MessagingContract() {
    }

    public static class Messages implements BaseColumns {
        public static final String TABLE_NAME = "Messages";
    }

    public static class Attachments implements BaseColumns {
        public static final String TABLE_NAME = "Attachments";
    }

    public static class LatestMessages implements BaseColumns {
        public static final String TABLE_NAME = "LatestMessages";
    }

    public static class RecentConversations implements BaseColumns {
        public static final String TABLE_NAME = "RecentConversations";
    }

    public static class ConversationMessages implements BaseColumns {
        public static final String TABLE_NAME = "ConversationMessages";
    }

    public static class UnreadMessageCounts implements BaseColumns {
        public static final String TABLE_NAME = "UnreadMessageCounts";
    }
}
