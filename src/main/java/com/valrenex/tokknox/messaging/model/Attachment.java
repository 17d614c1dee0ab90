/*
 * Holds one part of a message: a type string, optional text and optional file Info with name,
 * format, size, duration, a cleanup flag, a folder and tags. Both classes are Parcelable and write
 * their fields in a fixed order that their Parcel constructors read back in the same order, so a
 * field added on one side must be added on the other at the same position. Type adds three type
 * names on top of those MediaType recognizes. Info keeps its numbers as strings, parses them on
 * demand and returns -1 when a value is missing or not a number.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrenex.tokknox.media.MediaType;

import org.apache.commons.lang3.StringUtils;

public class Attachment implements Parcelable {

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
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
    private Info fileInfo;

    public Attachment() {}

    /**
     * Builds a new Info for the copy, so edits to the copy's file details do not reach the source;
     * the type and text strings are shared because strings are immutable.
     */
    public Attachment(Attachment src) {
        messageType = src.messageType;
        messageText = src.messageText;
        if (src.fileInfo != null) {
            fileInfo = new Info(src.fileInfo);
        }
    }

    protected Attachment(Parcel in) {
        messageType = in.readString();
        messageText = in.readString();
        // An Info written as null reads back as null here.
        fileInfo = in.readParcelable(Info.class.getClassLoader());
    }

    public String getType() {
        return messageType;
    }

    public void setType(String type) {
        messageType = type;
    }

    public Info getInfo() {
        return fileInfo;
    }

    public void setInfo(Info info) {
        fileInfo = info;
    }

    public String getText() {
        return messageText;
    }

    public void setText(String text) {
        messageText = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(messageType);
        parcel.writeString(messageText);
        parcel.writeParcelable(fileInfo, flags);
    }

    //
    //  Type
    //

    public static class Type extends MediaType {

        public static final String TEXT = "text";
        public static final String PREVIEW = "thumbnail";
        public static final String CALENDAR = "calendar";

        /**
         * Private, so Type serves only as a holder for its constants and the static check.
         */
        private Type() { /* intentionally blank */ }

        /**
         * Matches case-insensitively, so "Text" and "THUMBNAIL" both count; any name not listed
         * here is passed on to MediaType.recognize, and null matches none of the three names.
         */
        public static boolean recognize(String s) {
            return (StringUtils.equalsIgnoreCase(s, TEXT) || StringUtils.equalsIgnoreCase(s, PREVIEW) || StringUtils.equalsIgnoreCase(s, CALENDAR) || MediaType.recognize(s));
        }
    }

    //
    //  Info
    //

    public static class Info implements Parcelable {

        public static final Creator<Info> CREATOR = new Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }

            @Override
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };

        private String fileName;
        private String fileFormat;
        private String width;
        private String height;
        private String duration;
        private Boolean cleanupRequired;
        private String folder;
        private String tags;

        public Info() {}

        /**
         * Copies the name, format, width, height and duration strings from the source.
         */
        public Info(Info src) {
            fileName = src.fileName;
            fileFormat = src.fileFormat;
            width = src.width;
            height = src.height;
            duration = src.duration;
        }

        protected Info(Parcel in) {
            fileName = in.readString();
            fileFormat = in.readString();
            width = in.readString();
            height = in.readString();
            duration = in.readString();
            // The flag travels as 0 or 1, so a value that was unset when written comes back false,
            // never null.
            cleanupRequired = in.readInt() != 0;
            folder = in.readString();
            tags = in.readString();
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFormat() {
            return fileFormat;
        }

        public void setFormat(String format) {
            fileFormat = format;
        }

        /**
         * StringUtils.isWhitespace treats null as not whitespace, so a null width reaches
         * parseInt, which throws and leaves -1; "640" gives 640, while "abc" or "640.5" gives -1.
         */
        public int getWidth() {
            int w = -1;
            if (!StringUtils.isWhitespace(width)) {
                try {
                    w = Integer.parseInt(width);
                }
                catch (Exception e) { /* intentionally blank */ }
            }
            return w;
        }

        /**
         * Stored as text, so setWidth(640) keeps "640" and getWidth parses it back.
         */
        public void setWidth(int width) {
            this.width = String.valueOf(width);
        }

        public int getHeight() {
            int h = -1;
            if (!StringUtils.isWhitespace(height)) {
                try {
                    h = Integer.parseInt(height);
                }
                catch (Exception e) { /* intentionally blank */ }
            }
            return h;
        }

        public void setHeight(int height) {
            this.height = String.valueOf(height);
        }

        /**
         * The string holds seconds, possibly fractional: "12.7" parses to 12.7 and the cast
         * truncates it to 12. Blank or unparsable text gives -1.
         */
        public long getDuration() {
            long wholeSeconds = -1;
            if (!StringUtils.isBlank(duration)) {
                try {
                    double seconds = Double.parseDouble(duration);
                    wholeSeconds = (long)seconds;
                }
                catch (Exception e) { /* intentionally blank */ }
            }
            return wholeSeconds;
        }

        /**
         * Scales the same seconds value to milliseconds before truncating, so "12.7" gives 12700.
         */
        public long getDurationMs() {
            long ms = -1;
            if (!StringUtils.isBlank(duration)) {
                try {
                    double millis = Double.parseDouble(duration) * 1000;
                    ms = (long)millis;
                }
                catch (Exception e) { /* intentionally blank */ }
            }
            return ms;
        }

        /**
         * Converts back to seconds as a decimal string, so 1500 becomes "1.5"; zero or a negative
         * value clears the field, and both duration getters then return -1.
         */
        public void setDurationMs(long duration) {
            if (duration > 0) {
                this.duration = String.valueOf((double)duration / 1000);
            }
            else {
                this.duration = null;
            }
        }

        public String getDurationString() {
            return duration;
        }

        public boolean isCleanupRequired() {
            // Unboxes with a false default because the field may never have been set.
            return ((cleanupRequired == null) ? false : cleanupRequired);
        }

        public void setCleanupRequired(boolean cleanupRequired) {
            this.cleanupRequired = cleanupRequired;
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
        }

        public String getTags() {
            return tags;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(fileName);
            parcel.writeString(fileFormat);
            parcel.writeString(width);
            parcel.writeString(height);
            parcel.writeString(duration);
            // Writes the resolved boolean, so after unparcelling an unset flag cannot be told
            // apart from false.
            parcel.writeInt(isCleanupRequired() ? 1 : 0);
            parcel.writeString(folder);
            parcel.writeString(tags);
        }
    }
}
