/*
 * Single-method predicate that judges one EventImpl at a time through shouldFilter.
 */
package com.valrenex.tokknox.calendar.model;

public interface EventFilter {
    boolean shouldFilter(EventImpl event);
}
