package com.valrenex.firsttouch.calendar.model;

/**
 * iCal property parameter specific to the {@link EventFactory} implementation.
 */
public class PropertyParameter {
    /**
     * iCal property parameter.
     * Event annotation.
     */
    public static final String NOTE = "X-PGN-NOTE";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private PropertyParameter() {
        // Utility class
    }
}
