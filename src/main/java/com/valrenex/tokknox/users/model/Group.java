/*
 * Holds one user group as raw string fields plus member and admin ID lists and a mute flag, with
 * getters that normalize those raw values. writeToParcel and the Parcel constructor must write and
 * read the same fields in the same order, and CREATOR connects them. The parsed last-modified time
 * is cached in a transient field and is not parceled.
 */
package com.valrenex.tokknox.users.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Represent a user group.
 */
public class Group implements Parcelable {
    private static final DateTime DEFAULT_LAST_MODIFIED = DateUtils.UNIX_EPOCH;

    /**
     * Public marker string; nothing in this class refers to it.
     */
    public static final String UNDEFINED_PROFILE_PICTURE = "__NO_GROUP_PROFILE_PICTURE__";

    private String groupId;
    private String orgId;
    private String creator;
    private String displayName;

    /**
     * Group description. Description, if it is "{}" (empty object), will be {@code null}
     * when referenced via {@link #getDescription()}.
     */
    private String description;

    private String type;
    /**
     * Stored as text. isHidden treats only "true", in any letter case, as hidden, so null or any
     * other value means visible.
     */
    private String hidden;
    private String lastModified;

    private List<String> userIds;
    private List<String> adminIds;

    private boolean mute;


    /**
     * transient keeps this field out of Java and Gson serialization; getLastModified rebuilds it
     * on demand, including after unparceling.
     */
    private transient DateTime lastModifiedTime;


    public Group() {}

    protected Group(Parcel in) {
        this.groupId = in.readString();
        this.orgId = in.readString();
        this.creator = in.readString();
        this.displayName = in.readString();
        this.description = in.readString();
        this.type = in.readString();
        this.hidden = in.readString();
        this.lastModified = in.readString();
        // Each list is created before readStringList fills it, so an unparceled group always has
        // non-null lists.
        this.userIds = new ArrayList<String>();
        in.readStringList(this.userIds);
        this.adminIds = new ArrayList<String>();
        in.readStringList(this.adminIds);
        // The mute flag travels as an int, 1 for true and 0 for false.
        this.mute = in.readInt() != 0;
    }

    public String getId() {
        return this.groupId;
    }
    public String getOrgId() {
        return this.orgId;
    }

    public String getCreatorId() {
        return this.creator;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDescription() {
        // The comparison is exact: "{}" yields null, but " {}" or "" are returned unchanged.
        return StringUtils.equals("{}", this.description) ? null : this.description;
    }

    public String getType() {
        return this.type;
    }
    public boolean isHidden() {
        return StringUtils.equalsIgnoreCase(this.hidden, "true");
    }

    @NonNull
    public List<String> getMemberIds() {
        // Returns the stored list itself, so caller changes alter the group; the empty fallback is
        // immutable.
        return this.userIds != null ? this.userIds : Collections.<String>emptyList();
    }
    @NonNull
    public List<String> getAdminIds() {
        return this.adminIds != null ? this.adminIds : Collections.<String>emptyList();
    }

    /** Last modified time, parsed lazily; the Unix epoch when not set. */
    public DateTime getLastModified() {
        if (this.lastModifiedTime == null) {
            // DateTime.parse expects ISO 8601 text and throws on anything else. A blank value
            // yields the Unix epoch. After the first successful call the parse is not repeated.
            this.lastModifiedTime = StringUtils.isNotBlank(this.lastModified)
                    ? DateTime.parse(this.lastModified)
                    : DEFAULT_LAST_MODIFIED;
        }

        return this.lastModifiedTime;
    }

    public boolean isMuted() {
        return mute;
    }

    public void setMuted(boolean value) {
        this.mute = value;
    }


    public static final Parcelable.Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds only strings and an int, with no file descriptors, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.groupId);
        parcel.writeString(this.orgId);
        parcel.writeString(this.creator);
        parcel.writeString(this.displayName);
        parcel.writeString(this.description);
        parcel.writeString(this.type);
        parcel.writeString(this.hidden);
        parcel.writeString(this.lastModified);
        parcel.writeStringList(this.userIds);
        parcel.writeStringList(this.adminIds);
        parcel.writeInt(this.mute ? 1 : 0);
    }
}
