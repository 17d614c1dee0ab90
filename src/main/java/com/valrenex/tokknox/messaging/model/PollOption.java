/*
 * Models one poll choice: its text, the set of user ids that voted for it, and the indexes of an
 * optional thumbnail and image attachment, with -1 meaning none. It crosses processes through
 * Parcelable and is converted to and from JSON by the nested Gson TypeAdapter. Both formats keep a
 * null voter set distinct from an empty one. The JSON form leaves out negative indexes, so they
 * fall back to -1 on read.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.valrenex.tokknox.utils.StringSet;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PollOption implements Parcelable {
    public static final Creator<PollOption> CREATOR = new Creator<PollOption>() {
        @Override
        public PollOption createFromParcel(Parcel in) {
            return new PollOption(in);
        }

        @Override
        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };
    private String text;
    private Set<String> votedUsers;
    /**
     * -1 marks no thumbnail; Poll.hasImageAttachments and the JSON writer both treat negative
     * values as absent.
     */
    private int thumbnailAttachmentIndex = -1;
    private int imageAttachmentIndex = -1;

    public PollOption() {
    }

    /**
     * Reads in the order writeToParcel writes: text, thumbnail index, image index, then voter ids;
     * a null array leaves votedUsers null.
     */
    protected PollOption(Parcel in) {
        text = in.readString();
        thumbnailAttachmentIndex = in.readInt();
        imageAttachmentIndex = in.readInt();
        String[] arr = in.createStringArray();
        if (arr != null) {
            votedUsers = new StringSet();
            Collections.addAll(votedUsers, arr);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(@NonNull String text) {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException("Text cannot be blank");
        }
        this.text = text;
    }

    public int getThumbnailAttachmentIndex() {
        return thumbnailAttachmentIndex;
    }

    public void setThumbnailAttachmentIndex(int thumbnailAttachmentIndex) {
        this.thumbnailAttachmentIndex = thumbnailAttachmentIndex;
    }

    public int getImageAttachmentIndex() {
        return imageAttachmentIndex;
    }

    public void setImageAttachmentIndex(int imageAttachmentIndex) {
        this.imageAttachmentIndex = imageAttachmentIndex;
    }

    /**
     * Never returns null; with no votes yet the result is an immutable empty set, so votes must be
     * added through vote.
     */
    public Set<String> getVotedUserIds() {
        return votedUsers != null ? votedUsers : Collections.<String>emptySet();
    }

    /**
     * The set is created on the first vote; a repeated vote by the same user leaves it unchanged,
     * since it is a Set.
     */
    public void vote(@NonNull String userId) {
        if (votedUsers == null) {
            this.votedUsers = new StringSet();
        }
        this.votedUsers.add(userId);
    }

    /**
     * Does nothing if nobody has voted yet or this user had not voted.
     */
    public void withdrawVote(@NonNull String userId) {
        if (votedUsers != null) {
            votedUsers.remove(userId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(text);
        parcel.writeInt(thumbnailAttachmentIndex);
        parcel.writeInt(imageAttachmentIndex);
        parcel.writeStringArray(votedUsers != null ? votedUsers.toArray(new String[votedUsers.size()]) : null);
    }

    /**
     * Reads and writes the JSON object by hand, assigning fields directly, so setText's blank
     * check does not apply to parsed input.
     */
    public static class TypeAdapter extends com.google.gson.TypeAdapter<PollOption> {
        @Override
        public PollOption read(JsonReader in) throws IOException {
            PollOption option = new PollOption();
            String name;

            in.beginObject();

            // Keys may come in any order, and unknown keys are skipped so extra fields in the JSON
            // do not break parsing.
            while (in.hasNext()) {
                name = in.nextName();
                if ("text".equals(name)) {
                    option.text = in.nextString();
                } else if ("thumbnailAttachmentIndex".equals(name)) {
                    option.thumbnailAttachmentIndex = in.nextInt();
                } else if ("imageAttachmentIndex".equals(name)) {
                    option.imageAttachmentIndex = in.nextInt();
                } else if ("votedUsers".equals(name)) {
                    // A votedUsers key always yields a non-null set, even for an empty array,
                    // matching what write emits for an empty set.
                    option.votedUsers = new StringSet();

                    in.beginArray();
                    while (in.hasNext()) {
                        option.votedUsers.add(in.nextString());
                    }
                    in.endArray();
                } else {
                    in.skipValue();
                }
            }

            in.endObject();

            return option;
        }

        @Override
        public void write(JsonWriter out, PollOption value) throws IOException {
            out.beginObject();

            // Negative indexes are omitted, and read then leaves the field at its -1 default, so
            // -1 survives a round trip.
            if (value.thumbnailAttachmentIndex >= 0) {
                out.name("thumbnailAttachmentIndex").value(value.thumbnailAttachmentIndex);
            }
            if (value.imageAttachmentIndex >= 0) {
                out.name("imageAttachmentIndex").value(value.imageAttachmentIndex);
            }
            out.name("text").value(value.text);

            // A null voter set writes no key, so read leaves it null, while an empty set writes an
            // empty array.
            if (value.votedUsers != null) {
                out.name("votedUsers").beginArray();
                for (String userId : value.votedUsers) {
                    out.value(userId);
                }
                out.endArray();
            }

            out.endObject();
        }
    }
}
