/*
 * What the stand-in for the app's REST server (see StandInServer) sends to people: verification
 * codes by SMS, reset codes and welcome notes by email. No SMS or email gateway is rebuilt; the
 * messages stay here, in sending order, for a test to read.
 */
package com.valrenex.gps.server;

import java.util.ArrayList;
import java.util.List;

public final class Outbox {

    public static final String SMS = "sms";
    public static final String EMAIL = "email";

    /** One message: its channel, its address (a phone number or an email) and its text. */
    public static final class Message {
        public final String channel;
        public final String to;
        public final String text;
        /** The code the message carries, or null. */
        public final String code;

        Message(String channel, String to, String text, String code) {
            this.channel = channel;
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    private final List<Message> messages = new ArrayList<>();

    synchronized void send(String channel, String to, String text, String code) {
        messages.add(new Message(channel, to, text, code));
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** The last message sent to the address, or null. */
    public synchronized Message last(String to) {
        for (int i = messages.size() - 1; i >= 0; --i) {
            if (messages.get(i).to.equalsIgnoreCase(to)) {
                return messages.get(i);
            }
        }
        return null;
    }
}
