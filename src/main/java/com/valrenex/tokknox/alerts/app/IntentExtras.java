/*
 * Intent extra keys for a new alert's subject and message and a related event ID.
 */
package com.valrenex.tokknox.alerts.app;

public final class IntentExtras {
    public static final String NEW_ALERT_SUBJECT = "Extras.newAlertSubject";
    public static final String NEW_ALERT_MESSAGE = "Extras.newAlertMessage";
    public static final String RELATED_EVENT_ID = "Extras.relatedEventId";

    private IntentExtras() {}
}
