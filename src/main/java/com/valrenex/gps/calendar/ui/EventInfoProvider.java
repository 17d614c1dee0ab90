/*
 * Reports whether any event falls on the given date.
 */
package com.valrenex.gps.calendar.ui;

import java.util.Date;

public interface EventInfoProvider {
    boolean hasEvent(Date date);
}
