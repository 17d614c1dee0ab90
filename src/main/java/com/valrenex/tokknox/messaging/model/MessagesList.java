/*
 * A list of messages that also carries a grand total, kept separate from size() and changed only
 * through setGrandTotal, so the two values can differ.
 */
package com.valrenex.tokknox.messaging.model;

import java.util.ArrayList;
import java.util.Collection;

public class MessagesList extends ArrayList<Message> {

    private static final long serialVersionUID = 1L;

    /**
     * -1 means no total has been set.
     */
    private int grandTotal = -1;

    public MessagesList() {
        super();
    }

    public MessagesList(int capacity) {
        super(capacity);
    }

    public MessagesList(Collection<? extends Message> collection) {
        super(collection);
    }

    public int getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(int value) {
        grandTotal = value;
    }
}
