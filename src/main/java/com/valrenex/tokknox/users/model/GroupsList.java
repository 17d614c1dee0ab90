package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

/**
 * List compatible with GSON, containing group beans.
 */
public class GroupsList extends ArrayList<Group> {
    /**
     * GSON needs a concrete list type to deserialize into, which is why this subclass exists
     * instead of a bare ArrayList.
     */
    private static final long serialVersionUID = 1L;

    public GroupsList() {
    }

    public GroupsList(int capacity) {
        super(capacity);
    }
}
