/*
 * Reads an alert's subject, body, calendar data and audio out of the attachments inherited from
 * Message. Each accessor takes the first attachment whose type matches exactly, so case matters.
 * The "text" attachment supplies both the subject (its first line, without any leading "Subject:
 * ") and the body (everything after the first newline).
 */
package com.valrenex.tokknox.alerts.model;

import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.Message;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class Alert extends Message {
    /**
     * Returns the first attachment whose type equals the argument, or null if none does;
     * StringUtils.equals also accepts a null type on either side.
     */
    private Attachment getAttachment(final String type) {
        Attachment attachment = null;
        Iterator<Attachment> iterator = getAttachments().iterator();
        while (iterator.hasNext()) {
            Attachment a = iterator.next();
            if (StringUtils.equals(a.getType(), type)) {
                attachment = a;
                break;
            }
        }
        return attachment;
    }

    public String getSubject() {
        String subject = null;

        Attachment attachment = getAttachment("text");
        if (null != attachment) {
            String text = attachment.getText();
            // The prefix is matched ignoring case, e.g. "Subject: Fire drill\nLeave now" gives
            // "Fire drill", while text that is exactly "Subject: " leaves the subject null.
            if (StringUtils.startsWithIgnoreCase(text, "Subject: ")) {
                int pos = text.indexOf('\n');
                if (-1 == pos) {
                    if (text.length() > "Subject: ".length()) {
                        subject = text.substring("Subject: ".length());
                    }
                } else {
                    subject = text.substring("Subject: ".length(), pos);
                }
            } else {
                int pos = text.indexOf('\n');
                // Without the prefix the first line is the subject, e.g. "Hello\nWorld" gives
                // "Hello" and a single line is returned whole.
                subject = (-1 == pos) ? text : text.substring(0, pos);
            }
        }

        return subject;
    }

    public String getAlertMessage() {
        String message = null;

        Attachment attachment = getAttachment("text");
        if (null != attachment) {
            String text = attachment.getText();
            if (StringUtils.isNotBlank(text)) {
                int pos = text.indexOf('\n');
                // A newline at the very end, or no newline at all, leaves the body null; the first
                // line is dropped whether or not it carries the "Subject: " prefix.
                if (pos >= 0 && pos < text.length() - 1) {
                    message = text.substring(pos+1);
                }
            }
        }

        return message;
    }

    public String getICalMessage() {
        String iCal = null;

        Attachment attachment = getAttachment("calendar");
        if (null != attachment) {
            iCal = attachment.getText();
        }

        return iCal;
    }

    public Attachment getAudioAttachment() {
        return getAttachment("audio");
    }
}
