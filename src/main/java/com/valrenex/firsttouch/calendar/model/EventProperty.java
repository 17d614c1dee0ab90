package com.valrenex.firsttouch.calendar.model;

/**
 * ICal property, parameter and value names specific to the {@link EventFactory} implementation.
 */
public class EventProperty {
    /**
     * iCal EVENT property.
     * Id of the calendar the event belongs to.
     */
    public static final String CALENDAR_ID = "X-PGN-CALID";
    /**
     * iCal EVENT property.
     * Colour associated with the event.
     */
    public static final String COLOR = "X-PGN-COLOR";
    /**
     * iCal EVENT property.
     * Flag indicating whether RSVP replies are visible or not.
     */
    public static final String RSVP_PUBLIC = "X-PGN-ATTENDEERESPONSEVISIBLE";
    /**
     * iCal EVENT property.
     * Roles of the users requested to RSVP.
     */
    public static final String RSVP_ROLES = "X-PGN-ATTENDEE";
    /**
     * iCal EVENT property.
     * Secondary location of the event.
     */
    public static final String SUB_LOCATION = "X-PGN-SUBLOCATION";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private EventProperty() {
        // Utility class
    }
}
