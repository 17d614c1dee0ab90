/*
 * Constants naming the database tables for groups and their relations to users, one nested holder
 * class per table; the outer class cannot be instantiated.
 */
package com.valrenex.tokknox.users.provider;

public final class GroupsContract {

    private GroupsContract() {}

    public static class Groups {
        public static final String TABLE_NAME = "Groups";
    }

    public static class BelongsToGroup {
        public static final String TABLE_NAME = "BelongsToGroup";
    }

    public static class BelongingGroups {
        public static final String TABLE_NAME = "BelongingGroups";
    }

    public static class GroupUsers {
        public static final String TABLE_NAME = "GroupUsers";
    }
}
