/*
 * Holds four optional strings that describe one attachment and lets it travel inside intents and
 * bundles as a Parcelable. The parcel constructor and writeToParcel handle the same fields in the
 * same order. Equality ignores case for the type and both file names, but not for the duration.
 */
package com.valrenex.firsttouch.messaging.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Message attachment
 */
public class MessageAttachment implements Parcelable {

    private String mediaType;

    private String previewFileName;

    private String mediaFileName;

    private String duration;

    /**
     * Must read in exactly the order writeToParcel writes (type, preview, media file, duration),
     * or fields end up swapped.
     */
    protected MessageAttachment(@NonNull Parcel in) {
        mediaType = in.readString();
        previewFileName = in.readString();
        mediaFileName = in.readString();
        duration = in.readString();
    }


    public MessageAttachment() {
    }

    @Nullable
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(@Nullable String mediaType) {
        this.mediaType = mediaType;
    }

    @Nullable
    public String getPreviewFileName() {
        return previewFileName;
    }

    public void setPreviewFileName(@Nullable String previewFileName) {
        this.previewFileName = previewFileName;
    }

    @Nullable
    public String getMediaFileName() {
        return mediaFileName;
    }

    public void setMediaFileName(@Nullable String mediaFileName) {
        this.mediaFileName = mediaFileName;
    }

    @Nullable
    public String getDuration() {
        return duration;
    }

    public void setDuration(@Nullable String duration) {
        this.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageAttachment lhs = (MessageAttachment) o;

        // Each negated clause is true when both sides are null or the values match. Types image
        // and IMAGE count as equal, while the duration must match exactly.
        return !(
                mediaType == null ? lhs.mediaType != null
                        : !StringUtils.equalsIgnoreCase(mediaType, lhs.mediaType)
        ) && !(
                previewFileName == null ? lhs.previewFileName != null
                        : !StringUtils.equalsIgnoreCase(previewFileName, lhs.previewFileName)
        ) && !(
                mediaFileName == null ? lhs.mediaFileName != null
                        : !StringUtils.equalsIgnoreCase(mediaFileName, lhs.mediaFileName)
        ) && !(duration == null ? lhs.duration != null : !StringUtils.equals(duration, lhs.duration));

    }

    @Override
    public int hashCode() {
        // Seeded with a fixed constant, then each field is folded in with multiplier 31, with null
        // counting as 0.
        int result = 299181 + (mediaType == null ? 0 : mediaType.hashCode());
        result = 31 * result + (previewFileName == null ? 0 : previewFileName.hashCode());
        result = 31 * result + (mediaFileName == null ? 0 : mediaFileName.hashCode());
        result = 31 * result + (duration == null ? 0 : duration.hashCode());

        return result;
    }

    @Override
    public int describeContents() {
        // 0 says the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mediaType);
        parcel.writeString(previewFileName);
        parcel.writeString(mediaFileName);
        parcel.writeString(duration);
    }

    /**
     * Rebuilds attachments from parcels, which getParcelableArrayListExtra and
     * getParcelableArrayList rely on.
     */
    public static final Parcelable.Creator<MessageAttachment> CREATOR = new Parcelable.Creator<MessageAttachment>() {
        public MessageAttachment createFromParcel(Parcel in) {
            return new MessageAttachment(in);
        }

        public MessageAttachment[] newArray(int size) {
            return new MessageAttachment[size];
        }
    };

}
