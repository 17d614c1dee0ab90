/*
 * Request token for deleting a non-empty batch of message ids within one org. It is Parcelable so
 * it can travel inside intents or bundles. The ids are kept as an array in the input set's
 * iteration order, and equals, hashCode and toString all depend on that order.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsApi;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

public class MyDeleteAlertRequestToken implements AlertsApi.DeleteRequestToken {

	private String orgId;
	private String[] messageIds;

	public static final Parcelable.Creator<MyDeleteAlertRequestToken> CREATOR = new Parcelable.Creator<MyDeleteAlertRequestToken>() {
		@Override
		public MyDeleteAlertRequestToken createFromParcel(Parcel in) {
			return new MyDeleteAlertRequestToken(in);
		}

		@Override
		public MyDeleteAlertRequestToken[] newArray(int size) {
			return new MyDeleteAlertRequestToken[size];
		}
	};

	/**
	 * An empty set is rejected with IllegalArgumentException. orgId must be non-null because
	 * equals and hashCode call methods on it.
	 */
	public MyDeleteAlertRequestToken(@NonNull String orgId, @NonNull Set<String> messageIds) {
		if (messageIds.isEmpty())
			throw new IllegalArgumentException("Must supply at least one message ID");
		this.orgId = orgId;
		this.messageIds = messageIds.toArray(new String[messageIds.size()]);
	}

	private MyDeleteAlertRequestToken(Parcel in) {
		this.orgId = in.readString();
		this.messageIds = in.createStringArray();
	}

	@Override
	public String getOrgId() {
		return orgId;
	}
	@Override
	public Set<String> getMessageIds() {
		// Builds a fresh StringSet on each call, so changing the result leaves the token's array
		// untouched.
		Set<String> messageIds = new StringSet();
		Collections.addAll(messageIds, this.messageIds);
		return messageIds;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(orgId);
		parcel.writeStringArray(messageIds);
	}

	@Override
	public boolean equals(Object obj) {
		// Arrays.equals compares element by element in order. Two tokens made from sets holding
		// the same ids but iterating differently are therefore unequal.
		return
				this == obj ||
						(obj instanceof MyDeleteAlertRequestToken &&
								this.orgId.equals(((MyDeleteAlertRequestToken) obj).orgId) &&
								Arrays.equals(this.messageIds, ((MyDeleteAlertRequestToken) obj).messageIds));
	}

	@Override
	public int hashCode() {
		// Folds the org hash and the array hash together with multiplier 31 from a fixed seed,
		// covering the same fields equals compares.
		return
				(((62465 + orgId.hashCode()) * 31) +
						Arrays.hashCode(messageIds));
	}

	@Override
	public String toString() {
		// For example, org "o1" with 3 ids gives "DeleteAlert_o1_3_" followed by the array hash.
		// Distinct id arrays can share that hash, so the string alone doesn't tell tokens apart.
		return String.format("DeleteAlert_%s_%d_%d", orgId, messageIds.length, Arrays.hashCode(messageIds));
	}
}
