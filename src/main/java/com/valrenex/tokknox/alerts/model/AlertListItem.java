/*
 * Holds one entry of an alerts list, filled from stored data, as every field except the read flag
 * has no setter. Subject, message and event title are worked out lazily from the typed attachment
 * parts and cached in transient fields. There null means not yet scanned and an empty string means
 * scanned but nothing found. Attachment types are matched here ignoring case. TIME_COMPARATOR puts
 * the newest creation time first.
 */
package com.valrenex.tokknox.alerts.model;

import com.valrenex.tokknox.calendar.utils.ICalendarHelper;
import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Summary;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class AlertListItem {

    /**
     * {@code Comparator} which sorts the alerts by their creation date. Most recent
     * items come before older items.
     */
    public static final Comparator<AlertListItem> TIME_COMPARATOR = new Comparator<AlertListItem>() {
        // Creation times are parsed again on each comparison; items with a blank createTime get
        // the Unix epoch, so they sort after dated items, and equal times give 0.
        @Override
        public int compare(final AlertListItem lhs, final AlertListItem rhs) {
            final DateTime lCreation = lhs.getCreationTime();
            final DateTime rCreation = rhs.getCreationTime();

            int result = 0;
            if (lCreation.isAfter(rCreation)) {
                // L before R!
                result = -1;
            } else if (rCreation.isAfter(lCreation)) {
                // R before L!
                result = 1;
            } // else, timestamps equal.
            return result;
        }
    };

    /** An attachment part of an alert, typed by {@code messageType}. **/
    public class Attachment {

        // Constants for Attachment types
        public static final String TYPE_AUDIO = "audio";
        public static final String TYPE_CALENDAR = "calendar";
        public static final String TYPE_TEXT = "text";

        /**
         * Compared ignoring case against the TYPE_ constants, so "TEXT" and "text" both match.
         */
        private String messageType;
        private String messageText;

        public String getType() {
            return messageType;
        }

        public String getText() {
            return messageText;
        }
    }

    private String messageId;
    private String senderUid;
    private String readStatus;
    private String createTime;
    private boolean finalRequest;
    private ArrayList<Attachment> messageParts;

    // transient fields updated by scanning and analysing the attachment parts
    private transient String subject;
    /**
     * Set to "" when a scan finds nothing, so the non-null check in the getter stops a rescan.
     */
    private transient String message;
    private transient String eventTitle;


    public String getId() {
        return messageId;
    }

    public String getSubject() {
        // scanSubjectAndMessage fills both subject and message, so calling either getter first
        // also caches the other.
        if (null == subject) {
            scanSubjectAndMessage();
        }
        return subject;
    }

    public String getMessage() {
        if (null == message) {
            scanSubjectAndMessage();
        }
        return message;
    }

    public String getEventTitle() {
        if (null == eventTitle) {
            scanEvent();
        }
        return eventTitle;
    }

    private void scanSubjectAndMessage() {
        // Both start as "" before any parsing, so a missing or blank text part still marks the
        // fields as scanned.
        subject = "";
        message = "";

        Attachment textAtt = getAttachmentOfType(Attachment.TYPE_TEXT);
        if (null != textAtt) {
            String text = textAtt.getText();
            if (StringUtils.isNotBlank(text)) {
                if (StringUtils.startsWithIgnoreCase(text, "Subject: ")) {
                    int pos = text.indexOf('\n');
                    if (-1 == pos) {
                        // No newline: "Subject: Hi" gives subject "Hi" and message "".
                        subject = text.substring("Subject: ".length());
                    } else {
                        subject = text.substring("Subject: ".length(), pos);
                        // A newline as the last character leaves message "", e.g. "Subject: Hi\n";
                        // "Subject: Hi\nBody" gives message "Body".
                        if (pos < text.length()-1) {
                            message = text.substring(pos + 1);
                        }
                    }
                } else {
                    // Without the prefix the whole text becomes the message and the subject stays
                    // "".
                    message = text;
                }
            }
        }
    }

    private void scanEvent() {
        // Set to "" before parsing so that a missing, blank or unparsable calendar part, or one
        // without a summary, is cached as an empty title.
        eventTitle = "";
        final Attachment eventAtt = getAttachmentOfType(Attachment.TYPE_CALENDAR);
        if (null != eventAtt) {
            final String iCal = eventAtt.messageText;
            if (StringUtils.isNotBlank(iCal)) {
                Calendar cal = ICalendarHelper.parse(iCal);
                if (null != cal) {
                    // Only the first VEVENT in the calendar is read; the instanceof check also
                    // guards the cast below.
                    Component vEvent = cal.getComponent("VEVENT");
                    if (null != vEvent && vEvent instanceof VEvent) {
                        VEvent event = (VEvent)vEvent;
                        Summary summary = event.getSummary();
                        if (summary != null) {
                            eventTitle = summary.getValue();
                        }
                    }
                }
            }
        }
    }

    public String getSenderId() {
        return senderUid;
    }

    public DateTime getCreationTime() {
        // DateTime.parse reads the ISO-8601 form and throws IllegalArgumentException on malformed
        // text; the result is not cached.
        return StringUtils.isNotBlank(createTime) ? DateTime.parse(createTime) : DateUtils.UNIX_EPOCH;
    }

    public boolean isRead() {
        // Any stored value other than "true" (ignoring case), null included, counts as unread.
        return "true".equalsIgnoreCase(readStatus);
    }

    public void setRead(boolean value) {
        readStatus = value ? "true" : "false";
    }

    public boolean isComplete() {
        return finalRequest;
    }

    /**
     * A null type is rejected, while null or empty parts simply give false.
     */
    public boolean hasAttachmentOfType(final String type) {
        if (null == type) {
            throw new IllegalArgumentException("Must supply the type of attachments");
        }

        boolean hasAttachment = false;
        if (null != messageParts && messageParts.size() > 0) {
            Iterator<Attachment> iterator = messageParts.iterator();
            while (iterator.hasNext()) {
                Attachment att = iterator.next();
                if (type.equalsIgnoreCase(att.getType())) {
                    hasAttachment = true;
                    break;
                }
            }
        }
        return hasAttachment;
    }

    /**
     * Returns the first part of the given type ignoring case, or null; because
     * StringUtils.equalsIgnoreCase treats two nulls as equal, a null type matches a part whose
     * type is null.
     */
    private Attachment getAttachmentOfType(final String type) {
        Attachment attachment = null;
        if (null != messageParts && messageParts.size() > 0) {
            Iterator<Attachment> iterator = messageParts.iterator();
            while (iterator.hasNext()) {
                Attachment att = iterator.next();
                if (StringUtils.equalsIgnoreCase(type, att.getType())) {
                    attachment = att;
                    break;
                }
            }
        }
        return attachment;
    }
}
