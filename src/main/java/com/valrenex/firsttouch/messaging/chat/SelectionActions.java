/*
 * Holds which MessageAction values are offered for the current message selection; both start
 * unavailable.
 */
package com.valrenex.firsttouch.messaging.chat;

public class SelectionActions {
    private boolean canCopy;
    private boolean canShowInfo;

    /**
     * Actions without a case read as unavailable and setAvailable ignores them, so a new action
     * needs a case in both switches.
     */
    public boolean isAvailable(MessageAction action) {
        boolean isAvailable;

        switch (action) {
            case COPY:
                isAvailable = canCopy;
                break;
            case SHOW_INFO:
                isAvailable = canShowInfo;
                break;
            default:
                isAvailable = false;
                break;
        }

        return isAvailable;
    }

    public void setAvailable(MessageAction action, boolean available) {
        switch (action) {
            case COPY:
                this.canCopy = available;
                break;
            case SHOW_INFO:
                this.canShowInfo = available;
                break;
            default:
                break;
        }
    }
}
