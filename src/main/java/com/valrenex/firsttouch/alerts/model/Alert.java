/*
 * Holds one alert as received, as raw string fields plus a list of attachments, and derives its
 * type, subject, body and sticky URL from the text attachments through the nested Parser the first
 * time any of those getters is used. Only the raw fields and the attachments go into a Parcel; the
 * derived fields are transient and are rebuilt after a restore. The creation time is likewise
 * parsed lazily from its raw string and cached.
 */
package com.valrenex.firsttouch.alerts.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class Alert implements Parcelable {

    /**
     * UNKNOWN also serves as the "not yet parsed" marker: parse always replaces it, so a parsed
     * alert never reports UNKNOWN.
     */
    public enum Type {
        NORMAL,
        STICKY,
        CLEAR_STICKY,
        UNKNOWN
    }

    private String orgId;
    private String receiverGid;
    private String senderUid;
    private String messageId;
    private String createTime;
    private List<Attachment> messageParts;
    /**
     * The derived fields below are not written to the Parcel; after unparcelling, type is back to
     * UNKNOWN and the next getter parses again.
     */
    private transient DateTime creationTime;
    private transient Type type = Type.UNKNOWN;
    private transient String message;
    private transient String subject;
    private transient String stickyUrl;

    public static final DateTime DEFAULT_CREATION_TIME = DateUtils.UNIX_EPOCH;

    public Alert() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected Alert(Parcel in) {
        orgId = in.readString();
        receiverGid = in.readString();
        senderUid = in.readString();
        messageId = in.readString();
        createTime = in.readString();
        Parcelable[] arr = in.readParcelableArray(Attachment.class.getClassLoader());
        // An empty array leaves messageParts null, which getAttachments turns into an empty list.
        if (arr != null && arr.length > 0) {
            messageParts = new ArrayList<>(arr.length);
            for (Parcelable p : arr) {
                messageParts.add((Attachment) p);
            }
        }
    }

    public String getId() {
        return messageId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getAlertGroupId() {
        return receiverGid;
    }

    public String getSenderId() {
        return senderUid;
    }

    /**
     * The first call parses the raw string and caches the result. A blank string, or one that
     * DateTime.parse rejects, yields DEFAULT_CREATION_TIME instead.
     */
    public DateTime getCreationTime() {
        if (creationTime == null) {
            if (StringUtils.isNotBlank(createTime)) {
                try {
                    creationTime = DateTime.parse(createTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    creationTime = DEFAULT_CREATION_TIME;
                }
            } else {
                creationTime = DEFAULT_CREATION_TIME;
            }
        }
        return creationTime;
    }

    public List<Attachment> getAttachments() {
        return messageParts != null ? messageParts : Collections.<Attachment>emptyList();
    }

    /**
     * parse always leaves a type other than UNKNOWN, so parsing happens at most once per instance.
     */
    public Type getType() {
        if (Type.UNKNOWN == type) {
            Parser.parse(this);
        }
        return type;
    }

    public String getSubject() {
        getType(); // ensure parsed
        return subject;
    }

    public String getMessage() {
        getType(); // ensure parsed
        return message;
    }

    /**
     * The URL taken from the text is returned only when a "Sticky: YES" line made the alert
     * STICKY; otherwise the result is null.
     */
    public String getStickyUrl() {
        return Type.STICKY == getType() ? stickyUrl : null;
    }

    /**
     * The type match is exact and case-sensitive, unlike the parser's case-insensitive check for
     * "text". The first match wins, and null means no attachment matched.
     */
    public Attachment findAttachmentByType(@NonNull String type) {
        getType(); // ensure parsed

        if (messageParts != null) {
            for (Attachment attachment : messageParts) {
                if (StringUtils.equals(attachment.getType(), type)) {
                    return attachment;
                }
            }
        }

        return null;
    }

    public static class Parser {

        public static final String DELIMITER = "\n";
        public static final String SUBJECT_PREFIX = "Subject: ";
        public static final String URL_PREFIX = "URL: ";
        public static final String STICKY_PREFIX = "Sticky: ";
        private static final String FROM_PREFIX = "From: ";
        private static final String LOCATION_PREFIX = "Location: ";

        public static void parse(@NonNull Alert alert) {
            // With no attachments the alert is simply NORMAL, with a null subject, message and
            // sticky URL.
            if (alert.messageParts == null || alert.messageParts.size() == 0) {
                alert.type = Type.NORMAL;
                return;
            }
            alert.type = Type.NORMAL;
            for (Attachment att : alert.messageParts) {
                // Only attachments whose type is "text", in any letter case, are read; all others
                // are skipped.
                if (!StringUtils.equalsIgnoreCase("text", att.getType())) {
                    continue;
                }
                String text = att.getText();
                // A text that starts with "URL: " supplies the sticky URL as its whole remainder
                // and is not split into lines or added to the message.
                if (StringUtils.startsWithIgnoreCase(text, URL_PREFIX)) {
                    alert.stickyUrl = text.substring(URL_PREFIX.length());
                    continue; // intentionally do not want this for body of message, Also assume that there is no more information for us and bail
                }
                else if (StringUtils.isNotBlank(text)) {
                    // The limit of 5 keeps at most five pieces, and the last piece holds
                    // everything after the fourth newline. For "Subject: Hi\nSticky: yes\nFrom:
                    // ops\nLine one\nLine two", the subject becomes "Hi", the type becomes STICKY,
                    // the From line is dropped, and the message is "Line one" and "Line two"
                    // joined by a line separator.
                    String[] splits = text.split(DELIMITER, 5);

                    for (String s : splits) {
                        // A later non-blank subject line replaces an earlier one, even across
                        // attachments; a blank value keeps the previous subject.
                        if (StringUtils.startsWithIgnoreCase(s, SUBJECT_PREFIX)) {
                            String value = s.substring(SUBJECT_PREFIX.length());
                            if (StringUtils.isNotBlank(value)) {
                                alert.subject = value;
                            }
                        }
                        else if (StringUtils.startsWithIgnoreCase(s, STICKY_PREFIX)) {
                            // Only "YES" and "CLEAR", in any letter case, change the type; any
                            // other value leaves it as it was.
                            String value = s.substring(STICKY_PREFIX.length());
                            if (StringUtils.equalsIgnoreCase("YES", value)) {
                                alert.type = Type.STICKY;
                            } else if (StringUtils.equalsIgnoreCase("CLEAR", value)) {
                                alert.type = Type.CLEAR_STICKY;
                            }
                        }
                        else if (StringUtils.startsWithIgnoreCase(s, FROM_PREFIX)) {
                            // not part of the message body
                        }
                        else if (StringUtils.startsWithIgnoreCase(s, LOCATION_PREFIX)) {
                            // not part of the message body
                        }
                        else if (StringUtils.isNotBlank(s)) {
                            // Body lines from every text attachment build up in order and are
                            // joined with the platform line separator produced by %n.
                            if (alert.message != null) {
                                alert.message = String.format("%s%n%s", alert.message, s);
                            }
                            else {
                                alert.message = s;
                            }
                        }
                    }
                }
            } // for  all message parts / attachments
        }

    } // Parser

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the raw fields and the attachments are written; the parser rebuilds the derived fields
     * from them after reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orgId);
        dest.writeString(receiverGid);
        dest.writeString(senderUid);
        dest.writeString(messageId);
        dest.writeString(createTime);
        if (messageParts != null && !messageParts.isEmpty()) {
            dest.writeParcelableArray(messageParts.toArray(new Attachment[messageParts.size()]), flags);
        } else {
            // A null or empty list is written as an empty array, so the reading constructor always
            // finds an array to read.
            dest.writeParcelableArray(new Attachment[] {}, flags);
        }
    }

    public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
