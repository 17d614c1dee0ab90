/*
 * Read-only calendar record exposed through getters, with a nested Info that carries an int color.
 * isReadOnly derives write permission from the writeAccess string.
 */
package com.valrenex.tokknox.calendar.model;

import org.apache.commons.lang3.StringUtils;

public class Calendar {
    public static class Info {
        public int color;
    }

    private String _id;
    private String name;
    private String orgId;
    private String ownerId;
    private String type;
    private Info info;
    private String writeAccess;

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getType() {
        return type;
    }

    public Info getInfo() {
        return info;
    }

    public boolean isReadOnly() {
        // Only the exact string "1" grants write access; null, "0", "true" or any other value
        // makes the calendar read-only, because StringUtils.equals treats null safely.
        return !StringUtils.equals(writeAccess, "1");
    }
}
