/*
 * An ArrayList of User with no added behaviour; each constructor forwards to ArrayList's empty,
 * capacity or copy constructor.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;
import java.util.Collection;

public class UsersList extends ArrayList<User> {
    private static final long serialVersionUID = 1L;

    public UsersList() {
    }

    public UsersList(int capacity) {
        super(capacity);
    }

    public UsersList(Collection<? extends User> collection) {
        super(collection);
    }
}
