/*
 * Holds a request to mark a set of message ids as read or unread within an organisation, and moves
 * it through an Android Parcel. The id set is wrapped in a StringSet on construction and again
 * when unparceling, while the Parcel carries the ids as a string list. The Parcel constructor
 * reads the organisation id, the id list and the flag in the same order that writeToParcel writes
 * them.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.Set;

public class MyUpdateReadStatusRequestToken
        implements AlertsApi.UpdateReadStatusRequestToken {

    private String orgId;
    private Set<String> messageIds;
    private boolean read;

    // constructor
    public MyUpdateReadStatusRequestToken(@NonNull String orgId, @NonNull Set<String> messageIds, boolean read){
        this.orgId = orgId;
        // messageIds must be non-null, because equals, hashCode and toString call into it
        // unconditionally.
        this.messageIds = new StringSet(messageIds);
        this.read = read;
    }


    // basic getters
    public String getOrgId(){ return orgId; }
    public Set<String> getMessageIds(){ return messageIds; }

    public boolean isRead(){ return read; }



    // PARCELING
    public static final Parcelable.Creator<MyUpdateReadStatusRequestToken> CREATOR = new Parcelable.Creator<MyUpdateReadStatusRequestToken>() {
        @Override
        public MyUpdateReadStatusRequestToken createFromParcel(Parcel in) {
            return new MyUpdateReadStatusRequestToken(in);
        }

        @Override
        public MyUpdateReadStatusRequestToken[] newArray(int size) {
            return new MyUpdateReadStatusRequestToken[size];
        }
    };

    protected MyUpdateReadStatusRequestToken(Parcel in){
        orgId = in.readString();

        // read via ArrayList
        ArrayList<String> ids = new ArrayList<>();
        in.readStringList(ids);
        messageIds = new StringSet(ids);

        // The flag travels as an int: writeToParcel emits 1 or 0, and any non-zero value reads
        // back as true.
        read = in.readInt() == 0 ? false : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(orgId);

        // write via ArrayList
        parcel.writeStringList(new ArrayList<>(messageIds));

        parcel.writeInt(read ? 1 : 0);
    }



    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MyUpdateReadStatusRequestToken)) return false;

        MyUpdateReadStatusRequestToken token = (MyUpdateReadStatusRequestToken) other;
        return orgId.equals(token.orgId)
                && messageIds.equals(token.messageIds)
                && read == token.read;
    }

    @Override
    public int hashCode() {
        long id = 2015;
        id = 31 * id + orgId.hashCode();
        id = 31 * id + messageIds.hashCode();
        id = 31 * id + (read ? 1 : 0);

        return (int)id;
    }

    @Override
    public String toString() {
        // Example: marking three ids read in org o1 gives MarkRead_o1_3_ followed by the set's
        // hash code, so the string changes with the set's contents, not only with its size.
        return String.format("Mark%s_%s_%d_%d",
                read ? "Read" : "Unread", orgId, messageIds.size(), messageIds.hashCode());
    }
}
