/*
 * A named ArrayList of Alert whose three constructors pass straight to the matching ArrayList
 * ones.
 */
package com.valrenex.firsttouch.alerts.model;

import java.util.ArrayList;
import java.util.Collection;

public class AlertsList extends ArrayList<Alert> {

    public AlertsList() {
        super();
    }

    public AlertsList(int capacity) {
        super(capacity);
    }

    public AlertsList(Collection<Alert> source) {
        super(source);
    }
}
