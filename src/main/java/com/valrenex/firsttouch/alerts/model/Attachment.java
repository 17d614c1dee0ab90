package com.valrenex.firsttouch.alerts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One part of an alert as received from the server: a type ("text", "calendar", "audio",
 * "image", "video", "thumbnail"...), its text for text and calendar parts, and the file details
 * for media parts. The field names are those of the server's JSON.
 */
public class Attachment implements Parcelable {

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    private String messageType;
    private String messageText;
    private MediaDescriptor fileInfo;

    public Attachment() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them.
     */
    protected Attachment(Parcel in) {
        messageType = in.readString();
        messageText = in.readString();
        fileInfo = in.readParcelable(MediaDescriptor.class.getClassLoader());
    }

    public String getType() {
        return messageType;
    }

    /**
     * @return The text of a text part, or the iCalendar text of a calendar part; null otherwise.
     */
    public String getText() {
        return messageText;
    }

    /**
     * @return The file details of a media part; null for text and calendar parts.
     */
    public MediaDescriptor getMediaDescriptor() {
        return fileInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageType);
        dest.writeString(messageText);
        dest.writeParcelable(fileInfo, flags);
    }
}
