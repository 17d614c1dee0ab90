/*
 * Constants naming the database tables for users, organizations and the relations between them,
 * one nested holder class per table; the private constructor keeps the outer holder from being
 * instantiated.
 */
package com.valrenex.tokknox.users.provider;

import android.provider.BaseColumns;

public final class UsersContract {

    private UsersContract() {}

    /**
     * Each nested class implements BaseColumns, so it also carries the standard _ID and _COUNT
     * column names alongside its table name.
     */
    public static class Users implements BaseColumns {
        public static final String TABLE_NAME = "Users";
    }

    public static class Organizations implements BaseColumns {
        public static final String TABLE_NAME = "Organizations";
    }

    public static class BelongsToOrg implements BaseColumns {
        public static final String TABLE_NAME = "BelongsToOrg";
    }

    public static class BelongingOrganizations implements BaseColumns {
        public static final String TABLE_NAME = "BelongingOrganizations";
    }

    public static class OrganizationUsers implements BaseColumns {
        public static final String TABLE_NAME = "OrganizationUsers";
    }

    public static class AdministersOrg implements BaseColumns {
        public static final String TABLE_NAME = "AdministersOrg";
    }

    public static class HasChildOrg implements BaseColumns {
        public static final String TABLE_NAME = "HasChildOrg";
    }
}
