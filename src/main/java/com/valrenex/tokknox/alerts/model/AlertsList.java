package com.valrenex.tokknox.alerts.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class AlertsList extends ArrayList<AlertListItem> {
    private static final long serialVersionUID = 1L;

    public AlertsList() {
        super();
    }

    public AlertsList(final int capacity) {
        super(capacity);
    }

    /**
     * Removes all alerts that are in the {@code ids} list from the current list.
     *
     * @param ids the IDs of the items to be removed from the list. This collection can not be {@code null}.
     * @throws IllegalArgumentException if {@code ids} is {@code null} or empty.
     * @return {@code true} if at least one item was removed from the list.
     */
    public boolean removeItemsWithIds(final Set<String> ids) {
        // An empty or null set is an error rather than a no-op.
        if (null == ids || ids.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }

        // Counts down the wanted IDs so the scan stops once each has been found once.
        int remaining = ids.size();
        AlertsList toBeRemoved = new AlertsList(remaining);
        // If several items share one ID, only the first is collected before the count runs out;
        // removeAll still removes every item equal to a collected one.
        for (AlertListItem item : this) {
            if (ids.contains(item.getId())) {
                toBeRemoved.add(item);
                --remaining;
                if (0 == remaining) {
                    break;
                }
            }
        }

        return removeAll(toBeRemoved);
    }

    /**
     * Sets the read status of the alerts that have their ID listed in {@code ids} to {@code read}.
     *
     * @param ids the IDs of the items to be updated in the list. This collection can not be {@code null}.
     * @throws IllegalArgumentException if {@code ids} is {@code null} or empty.
     * @return {@code true} if the read status of at least one item was changed.
     */
    public boolean updateReadStatusOfItems(final Set<String> ids, final boolean read) {
        if (null == ids || ids.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one ID");
        }

        // Stops after as many matches as there are IDs, so items with repeated IDs further along
        // may not be updated.
        int remaining = ids.size();
        boolean modified = false;
        for (AlertListItem item : this) {
            if (ids.contains(item.getId())) {
                // Only items whose status actually changes set modified, so an already matching
                // set returns false.
                if (item.isRead() != read) {
                    item.setRead(read);
                    modified = true;
                }
                --remaining;
                if (0 == remaining) {
                    break;
                }
            }
        }

        return modified;
    }

    /**
     * Sort this list using {@link AlertListItem#TIME_COMPARATOR}.
     *
     * @return {@code this} - this list
     */
    public AlertsList sort() {
        // Lists of zero or one item need no sort and are returned unchanged.
        if (this.size() > 1) {
            Collections.sort(this, AlertListItem.TIME_COMPARATOR);
        }
        return this;
    }
}
