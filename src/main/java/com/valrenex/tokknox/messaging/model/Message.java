/*
 * Models a chat message: ids of the sender and of the recipient user or group, an organization id,
 * a read flag, a creation time, a completion flag, and an optional Info with a feature, a hidden
 * flag and a poll. It also holds attachments, per-user statuses and the ids of users who liked it.
 * Most values are kept as received strings and interpreted by the getters: blank or "0" recipient
 * ids mean absent, and a blank creation time falls back to DateUtils.UNIX_EPOCH. Messages order by
 * creation time through the two comparators, which compareTo reuses. Parcelling writes the fields,
 * including the nested Status and Info, in a fixed order that the Parcel constructor reads back in
 * the same order.
 */
package com.valrenex.tokknox.messaging.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Message implements Comparable<Message>, Parcelable {

    public static final String FEATURE_ALERT = "alert";

    /**
     * Oldest first: a message created at 10:00 sorts before one created at 10:05, and equal times
     * return 0. Each call parses both time strings through getCreationTime.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            DateTime lhsTime = lhs.getCreationTime();
            DateTime rhsTime = rhs.getCreationTime();
            int result;
            if (lhsTime.isBefore(rhsTime)) {
                result = -1;
            }
            else if (lhsTime.isAfter(rhsTime)) {
                result = 1;
            }
            else {
                result = 0;
            }
            return result;
        }
    };

    /**
     * Newest first, the exact inverse of CREATION_TIME_COMPARATOR.
     */
    public static final Comparator<Message> CREATION_TIME_COMPARATOR_REVERSE = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            DateTime lhsTime = lhs.getCreationTime();
            DateTime rhsTime = rhs.getCreationTime();
            int result;
            if (lhsTime.isBefore(rhsTime)) {
                result = 1;
            }
            else if (lhsTime.isAfter(rhsTime)) {
                result = -1;
            }
            else {
                result = 0;
            }
            return result;
        }
    };

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    private String messageId;
    private String senderUid;
    private String receiverUid;
    private String receiverGid;
    private String orgId;
    private String readStatus;
    private String createTime;
    private boolean finalRequest;
    private Info info;
    private List<Attachment> messageParts;
    private List<Status> uidInfo;
    private List<String> likes;

    public Message() {}

    /**
     * Copies the scalar fields and builds a new Attachment for each part, so edits to the copy's
     * parts leave the source untouched; if the source has no parts, the copy's list stays null and
     * getAttachments returns an empty list.
     */
    public Message(@NonNull Message src) {
        messageId = src.messageId;
        senderUid = src.senderUid;
        receiverUid = src.receiverUid;
        receiverGid = src.receiverGid;
        orgId = src.orgId;
        readStatus = src.readStatus;
        createTime = src.createTime;
        finalRequest = src.finalRequest;

        int numAtt = (src.messageParts != null) ? src.messageParts.size() : 0;
        if (numAtt > 0) {
            messageParts = new AttachmentsList(numAtt);
            for (int i = 0; i < numAtt; i++) {
                messageParts.add(new Attachment(src.messageParts.get(i)));
            }
        }
    }

    /**
     * Throws IllegalArgumentException for an empty attachment list, and keeps the given list by
     * reference rather than copying it. isGroup decides whether the recipient id fills the group
     * field or the user field.
     */
    public Message(@NonNull String id, @NonNull String senderId, @NonNull String recipientId, boolean isGroup, @NonNull List<Attachment> attachments) {
        if (attachments.size() == 0) {
            throw new IllegalArgumentException("Must supply at least one attachment");
        }
        messageId = id;
        senderUid = senderId;
        if (isGroup) {
            receiverGid = recipientId;
        }
        else {
            receiverUid = recipientId;
        }
        messageParts = attachments;
        // Stamps the current UTC time as Joda's ISO-8601 text, which getCreationTime parses back.
        createTime = new DateTime(DateTimeZone.UTC).toString();
    }

    protected Message(Parcel in) {
        messageId = in.readString();
        senderUid = in.readString();
        receiverUid = in.readString();
        receiverGid = in.readString();
        orgId = in.readString();
        readStatus = in.readString();
        createTime = in.readString();
        finalRequest = in.readInt() != 0;
        info = in.readParcelable(Info.class.getClassLoader());
        // A null array written by writeToParcel comes back null, so the list stays null rather
        // than becoming empty.
        Attachment[] parts = in.createTypedArray(Attachment.CREATOR);
        if (parts != null) {
            messageParts = new ArrayList<>();
            Collections.addAll(messageParts, parts);
        }
        Status[] statuses = in.createTypedArray(Status.CREATOR);
        if (statuses != null) {
            uidInfo = new ArrayList<>();
            Collections.addAll(uidInfo, statuses);
        }
        // likes is never null after unparcelling, even when null was written.
        likes = new ArrayList<>();
        in.readStringList(likes);
    }

    public String getId() {
        return messageId;
    }

    public String getSenderId() {
        return senderUid;
    }

    public String getReceiverGroupId() {
        // Blank and "0" both mean there is no group recipient, so callers see null.
        return ((StringUtils.isBlank(receiverGid) || StringUtils.equals(receiverGid, "0")) ? null : receiverGid);
    }

    public String getReceiverUserId() {
        return ((StringUtils.isBlank(receiverUid) || StringUtils.equals(receiverUid, "0")) ? null : receiverUid);
    }

    /**
     * A group recipient wins over a user recipient, and with neither set the result is null.
     */
    public String getRecipientId() {
        String recipientId = getReceiverGroupId();
        if (recipientId == null) {
            recipientId = getReceiverUserId();
        }
        return recipientId;
    }

    public String getOrgId() {
        return orgId;
    }

    public boolean isRead() {
        // Only the text "true", in any case, counts as read; null or any other value counts as
        // unread.
        return StringUtils.equalsIgnoreCase("true", readStatus);
    }

    public void setRead(boolean read) {
        readStatus = read ? "true" : "false";
    }

    public boolean isCompleted() {
        return finalRequest;
    }

    public DateTime getCreationTime() {
        // DateTime.parse throws on text that is not a valid date-time, and the comparators call
        // this method on every comparison.
        return StringUtils.isBlank(createTime) ? DateUtils.UNIX_EPOCH : DateTime.parse(createTime);
    }

    public String getCreationTimeString() {
        return createTime;
    }

    @NonNull
    public List<Attachment> getAttachments() {
        // Returns the stored list itself, so changes made by the caller reach this message.
        return (messageParts == null) ? Collections.<Attachment>emptyList() : messageParts;
    }

    public String getFeature() {
        return (info != null) ? info.getFeature() : null;
    }

    public boolean isHidden() {
        return (info != null) && info.isHidden();
    }

    public Poll getPoll() {
        return (info != null) ? info.getPoll() : null;
    }

    public Info getInfo() {
        return info;
    }

    @NonNull
    public List<Status> getStatus() {
        return (uidInfo != null) ? uidInfo : Collections.<Status>emptyList();
    }

    @NonNull
    public Set<String> getLikedUserIds() {
        // Builds a fresh set on each call, which drops duplicate ids; changing the returned set
        // does not change the message.
        return (likes != null) ? new HashSet<String>(likes) : Collections.<String>emptySet();
    }

    @Override
    public int compareTo(@NonNull Message m) {
        return CREATION_TIME_COMPARATOR.compare(this, m);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(messageId);
        parcel.writeString(senderUid);
        parcel.writeString(receiverUid);
        parcel.writeString(receiverGid);
        parcel.writeString(orgId);
        parcel.writeString(readStatus);
        parcel.writeString(createTime);
        parcel.writeInt(finalRequest ? 1 : 0);
        parcel.writeParcelable(info, flags);
        // The lists are converted to arrays because writeTypedArray takes an array; a null list is
        // written as null and restored as null.
        parcel.writeTypedArray(((messageParts == null) ? null : messageParts.toArray(new Attachment[messageParts.size()])), flags);
        parcel.writeTypedArray(((uidInfo == null) ? null : uidInfo.toArray(new Status[uidInfo.size()])), flags);
        parcel.writeStringList(likes);
    }

    //
    //  Message.Status
    //

    public static class Status implements Parcelable {

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel in) {
                return new Status(in);
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };

        private String userId;
        private boolean readStatus;
        private boolean likeStatus;
        private boolean deleteStatus;

        public Status() {}

        protected Status(Parcel in) {
            userId = in.readString();
            readStatus = in.readInt() != 0;
            likeStatus = in.readInt() != 0;
            deleteStatus = in.readInt() != 0;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isRead() {
            return readStatus;
        }

        public void setRead(boolean value) {
            readStatus = value;
        }

        public boolean isLiked() {
            return likeStatus;
        }

        public void setLiked(boolean value) {
            likeStatus = value;
        }

        public boolean isDeleted() {
            return deleteStatus;
        }

        public void setDeleted(boolean value) {
            deleteStatus = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(userId);
            parcel.writeInt(readStatus ? 1 : 0);
            parcel.writeInt(likeStatus ? 1 : 0);
            parcel.writeInt(deleteStatus ? 1 : 0);
        }

        @Override
        public boolean equals(Object o) {
            boolean areEqual;
            if (this == o) {
                areEqual = true;
            }
            else if ((o == null) || !getClass().equals(o.getClass())) {
                areEqual = false;
            }
            else {
                Status lhs = (Status)o;
                areEqual = (userId == null) ? (lhs.userId == null) : userId.equals(lhs.userId);
                if (areEqual) {
                    areEqual = ((readStatus == lhs.readStatus) && (likeStatus == lhs.likeStatus) && (deleteStatus == lhs.deleteStatus));
                }
            }
            return areEqual;
        }

        @Override
        public int hashCode() {
            // Seeds the hash with a fixed constant, adds the user id's hash, then folds in each
            // flag as 0 or 1 using the 31 multiplier.
            int hash = 273234;
            hash += (userId == null) ? 0 : userId.hashCode();
            hash = (31 * hash) + (readStatus ? 1 : 0);
            hash = (31 * hash) + (likeStatus ? 1 : 0);
            hash = (31 * hash) + (deleteStatus ? 1 : 0);
            return hash;
        }
    }

    //
    //  Message.Info
    //

    public static class Info implements Parcelable {

        public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
            @Override
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }

            @Override
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };

        private String feature;
        private boolean hidden;
        private Poll poll;

        public Info() {}

        /**
         * Reads in the same order as writeToParcel: the feature, the hidden flag as 0 or 1, then
         * the poll.
         */
        protected Info(Parcel in) {
            feature = in.readString();
            hidden = in.readInt() != 0;
            poll = in.readParcelable(Poll.class.getClassLoader());
        }

        public String getFeature() {
            return feature;
        }

        public boolean isHidden() {
            return hidden;
        }

        public Poll getPoll() {
            return poll;
        }

        public void setPoll(Poll p) {
            poll = p;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(feature);
            parcel.writeInt(hidden ? 1 : 0);
            parcel.writeParcelable(poll, flags);
        }
    }
}
