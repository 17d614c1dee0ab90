/*
 * Package-private request token for fetching one group's latest alerts up to a DateTime bound. It
 * is parcelled as the bound's epoch millis followed by the group id, and it compares equal when
 * both group and bound match.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsSource;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@SuppressWarnings({"WeakerAccess", "RedundantIfStatement"})
final class MyLoadLatestRequestToken implements AlertsSource.RequestToken {

	private DateTime until;
	private String groupId;

	public static final Parcelable.Creator<MyLoadLatestRequestToken> CREATOR = new Parcelable.Creator<MyLoadLatestRequestToken>() {
		@Override
		public MyLoadLatestRequestToken createFromParcel(Parcel in) {
			return new MyLoadLatestRequestToken(in);
		}

		@Override
		public MyLoadLatestRequestToken[] newArray(int size) {
			return new MyLoadLatestRequestToken[size];
		}
	};

	public MyLoadLatestRequestToken(@NonNull String groupId, @NonNull DateTime until) {
		this.groupId = groupId;
		this.until = until;
	}

	private MyLoadLatestRequestToken(Parcel in) {
		// Reads in the write order, millis first and then the group id. The bound is rebuilt in
		// the default time zone.
		this.until = new DateTime(in.readLong());
		this.groupId = in.readString();
	}

	public String getGroupId() {
		return groupId;
	}
	public DateTime getUntil() {
		return until;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(until.getMillis());
		parcel.writeString(groupId);
	}

	@Override
	public boolean equals(Object obj) {
		// StringUtils.equals accepts a null groupId, but hashCode calls groupId.hashCode(), so
		// groupId must stay non-null.
		return
				this == obj ||
						(obj instanceof MyLoadLatestRequestToken &&
								StringUtils.equals(this.groupId, ((MyLoadLatestRequestToken) obj).groupId) &&
								this.until.equals(((MyLoadLatestRequestToken) obj).until));
	}

	@Override
	public int hashCode() {
		return ((62465 + groupId.hashCode()) * 31) + until.hashCode();
	}

	@Override
	public String toString() {
		// For example, group "g7" with a bound at 5000 ms gives "LoadLatest_g7_5000". Both
		// compared fields appear directly rather than as hashes.
		return String.format("LoadLatest_%s_%d", groupId, until.getMillis());
	}
}
