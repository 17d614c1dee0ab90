/*
 * Holds the parameters of one send-alert request (organisation, alert group, subject, message,
 * sticky URL and optional attachments) and moves them through an Android Parcel via CREATOR and
 * writeToParcel. The private Parcel constructor must read the strings in exactly the order
 * writeToParcel writes them, with the attachments carried last as one JSON string. equals and
 * hashCode cover every field, so both the public constructor and the Parcel constructor turn an
 * empty attachment list into null.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;

import java.util.ArrayList;
import java.util.List;

public class MySendAlertRequestToken
        implements AlertsApi.SendRequestToken {
    private String orgId;
    private String alertGroupId;
    private String subject;
    private String message;
    private String stickyUrl;
    /**
     * Null whenever no attachments were given or the list was empty; it never holds an empty list,
     * which keeps equals true after a parcel round trip.
     */
    private List<Attachment> attachments;

    // constructors
    public MySendAlertRequestToken(@NonNull String orgId,
                                   @NonNull String alertGroupId,
                                   String subject,
                                   String message,
                                   String stickyUrl,
                                   List<Attachment> attachments)
    {
        this.orgId = orgId;
        this.alertGroupId = alertGroupId;
        this.subject = subject;
        this.message = message;
        this.stickyUrl = stickyUrl;

        // Copying into a new ArrayList detaches the token from later changes to the caller's list;
        // a null or empty list leaves the field null.
        if (attachments != null && !attachments.isEmpty()) {
            this.attachments = new ArrayList<Attachment>(attachments);
        }
    }

    // basic getters
    public String getOrgId() {
        return orgId;
    }

    public String getAlertGroupId() {
        return alertGroupId;
    }

    public String getMessage() {
        return message;
    }

    public String getSubject(){ return subject; }

    public String getStickyUrl(){ return stickyUrl; }


    // attachments are kept for parceling and equality but not exposed
    public List<Attachment> getAttachments() {
        return null;
    }


    public static final Parcelable.Creator<MySendAlertRequestToken> CREATOR = new Parcelable.Creator<MySendAlertRequestToken>() {
        @Override
        public MySendAlertRequestToken createFromParcel(Parcel in) {
            return new MySendAlertRequestToken(in);
        }

        @Override
        public MySendAlertRequestToken[] newArray(int size) {
            return new MySendAlertRequestToken[size];
        }
    };

    // Parcelable stuff
    private MySendAlertRequestToken(Parcel in) {
        orgId = in.readString();
        alertGroupId = in.readString();
        subject = in.readString();
        message = in.readString();
        stickyUrl = in.readString();

        // we serialize the attachments in JSON
        attachments = GsonFactory.obtain().fromJson(in.readString(), AttachmentsList.class);
        // Example: a token built with no attachments writes "[]", which parses to an empty list
        // and is set back to null here, so the unparceled token equals the original.
        if (attachments != null && attachments.isEmpty()) {
            attachments = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(orgId);
        parcel.writeString(alertGroupId);
        parcel.writeString(subject);
        parcel.writeString(message);
        parcel.writeString(stickyUrl);

        // we serialize the attachments in JSON
        if (attachments == null) {
            parcel.writeString("[]");
        } else {
            parcel.writeString(GsonFactory.obtain().toJson(attachments));
        }
    }


    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MySendAlertRequestToken)) return false;

        MySendAlertRequestToken token = (MySendAlertRequestToken) other;
        // orgId and alertGroupId are dereferenced without null checks, so the constructor's
        // non-null requirement must hold; the other fields are compared null-safely.
        return orgId.equals(token.orgId)
                && alertGroupId.equals(token.alertGroupId)
                && (subject == null ? token.subject == null : subject.equals(token.subject))
                && (message == null ? token.message == null : message.equals(token.message))
                && (stickyUrl == null ? token.stickyUrl == null : stickyUrl.equals(token.stickyUrl))
                && (attachments == null ? token.attachments == null : attachments.equals(token.attachments));
    }

    @Override
    public int hashCode() {
        // Accumulates in a long seeded with 2015 and truncates to int at the end; null fields add
        // 0, matching the null-safe comparisons in equals.
        long id = 2015;
        id = 31 * id + orgId.hashCode();
        id = 31 * id + alertGroupId.hashCode();
        id = 31 * id + (subject == null ? 0 : subject.hashCode());
        id = 31 * id + (message == null ? 0 : message.hashCode());
        id = 31 * id + (stickyUrl == null ? 0 : stickyUrl.hashCode());
        id = 31 * id + (attachments == null ? 0 : attachments.hashCode());

        return (int)id;
    }

    @Override
    public String toString() {
        // Only orgId and alertGroupId appear, so tokens that differ in message or attachments
        // print the same, e.g. SendAlert_o1_g7.
        return String.format("SendAlert_%s_%s",
                orgId, alertGroupId);
    }
}
