package com.valrenex.tokknox.groups.interactor.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.StringRequestId;
import com.valrenex.tokknox.users.model.Session;

/**
 * The api name carries the mute flag, so enabling and disabling mute on one group are distinct
 * request ids.
 */
public class UpdateGroupMuteRequestId extends StringRequestId {
    /**
     * Default constructor for UpdateGroupMuteRequestId.
     *
     * @param session Session associated with the request.
     * @param groupId Group id.
     * @param mute    If mute should be enabled or disabled.
     */
    public UpdateGroupMuteRequestId(@NonNull Session session,
                                    @NonNull String groupId,
                                    boolean mute) {
        // The final false is passed as the fromCache argument, since a mute change always goes to
        // the network.
        super(mute ? "enableMute" : "disableMute", session, groupId, false);
    }

    // Constructor for Parcelable creator.
    protected UpdateGroupMuteRequestId(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<UpdateGroupMuteRequestId> CREATOR
            = new Parcelable.Creator<UpdateGroupMuteRequestId>() {

        @Override
        public UpdateGroupMuteRequestId createFromParcel(Parcel in) {
            return new UpdateGroupMuteRequestId(in);
        }

        @Override
        public UpdateGroupMuteRequestId[] newArray(int size) {
            return new UpdateGroupMuteRequestId[size];
        }
    };

    /**
     * Returns true if mute was requested to be enabled, false if it was
     * requested to be disabled.
     *
     * @return True if mute was requested to be enabled.
     */
    public boolean isMute() {
        // Derived from the api name rather than a stored field, so it survives parcelling with no
        // extra data.
        return "enableMute".equals(getApiName());
    }
}
