/*
 * Actions that can apply to selected messages; SelectionActions records which are available.
 */
package com.valrenex.firsttouch.messaging.chat;

public enum MessageAction {
    COPY,
    SHOW_INFO
}
