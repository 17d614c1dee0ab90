/*
 * Key strings for user, group and organization IDs, each prefixed with "FragArgKeys.".
 */
package com.valrenex.tokknox.users;

public class FragArgKeys {
    public static final String USER_ID = "FragArgKeys.UserId";
    public static final String GROUP_ID = "FragArgKeys.GroupId";
    public static final String ORG_ID = "FragArgKeys.OrgId";
}
