/*
 * Names an ArrayList of Organization, used by the load events and listener callbacks, and adds no
 * behaviour.
 */
package com.valrenex.tokknox.users.model;

import java.util.ArrayList;

public class OrganizationList extends ArrayList<Organization> {

    private static final long serialVersionUID = 1L;

    public OrganizationList() {
        super();
    }

    public OrganizationList(int initialCapacity) {
        super(initialCapacity);
    }

}
