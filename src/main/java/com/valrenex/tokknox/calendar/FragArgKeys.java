package com.valrenex.tokknox.calendar;

/**
 * All keys share the "FragArgKeys." prefix so they do not clash with other argument keys in the
 * same Bundle; changing a value breaks reading arguments saved under the old key.
 */
public class FragArgKeys {
    /**
     * Argument key for the {@link Event} to display in {@link ViewEventFragment}
     */
    public static final String ARGS_KEY_EVENT = "FragArgKeys.event";

    /**
     * Argument key for the iCal message to import in {@link ImportFragment}
     */
    public static final String ARGS_KEY_ICAL_MSG = "FragArgKeys.iCalMsg";

    /**
     * Argument key for {@link ViewEventsFragment} to define the minimum date to query
     */
    public static final String ARGS_KEY_MIN_DATE = "FragArgKeys.MinDate";

    /**
     * Argument key for {@link ViewEventsFragment} to define the maximum date to query
     */
    public static final String ARGS_KEY_MAX_DATE = "FragArgKeys.MaxDate";

    /**
     * Argument key for {@link ViewEventsFragment} to define the order to sort the database query
     */
    public static final String ARGS_KEY_SORTING_ORDER = "FragArgKeys.SortingOrder";

    /**
     * Argument key for {@link ViewEventsFragment} to define the start times of the range of dates
     * to load events from the database
     */
    public static final String ARGS_KEY_START_TIME = "FragArgKeys.Start";

    /**
     * Argument key for {@link ViewEventsFragment} to define the end times of the range of dates
     * to load events from the database
     */
    public static final String ARGS_KEY_END_TIME = "FragArgKeys.End";

    /**
     * The argument key to retrieve the date of a new event in {@link EditEventFragment}
     */
    public static final String ARGS_KEY_NEW_EVENT_DATE = "FragArgKeys.NewEventDate";

    /**
     * The argument key to retrieve the ID of an event in {@link EditEventFragment}
     */
    public static final String ARGS_KEY_EVENT_ID = "FragArgKeys.EventId";

    /**
     * The argument key to retrieve the ID of a calendar in {@link EditEventFragment}
     */
    public static final String ARGS_KEY_CALENDAR_ID = "FragArgKeys.CalendarId";
}
