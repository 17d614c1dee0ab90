/*
 * Request token for loading unread message ids for a user across a set of alert group ids. It is
 * itself that set by extending StringSet. It is parcelled as the user id followed by a string
 * array of the groups, and equality adds the user id to the set comparison.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsSource;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("RedundantIfStatement")
public class MyGetUnreadMessageIdsRequestToken extends StringSet implements AlertsSource.LoadUnreadMessageIdsRequestToken {

	public static final Parcelable.Creator<MyGetUnreadMessageIdsRequestToken> CREATOR = new Parcelable.Creator<MyGetUnreadMessageIdsRequestToken>() {
		@Override
		public MyGetUnreadMessageIdsRequestToken createFromParcel(Parcel in) {
			return new MyGetUnreadMessageIdsRequestToken(in);
		}

		@Override
		public MyGetUnreadMessageIdsRequestToken[] newArray(int size) {
			return new MyGetUnreadMessageIdsRequestToken[size];
		}
	};

	private String userId;

	/**
	 * Reads in the order writeToParcel writes: the user id, then the group array. A null or empty
	 * array leaves the set empty.
	 */
	protected MyGetUnreadMessageIdsRequestToken(Parcel in) {
		this.userId = in.readString();
		String[] alertGroupIds = in.createStringArray();
		if (alertGroupIds != null && alertGroupIds.length > 0) {
			Collections.addAll(this, alertGroupIds);
		}
	}

	public MyGetUnreadMessageIdsRequestToken(@NonNull String userId) {
		this.userId = userId;
	}

	public MyGetUnreadMessageIdsRequestToken(@NonNull String userId, @NonNull Collection<String> alertGroupIds) {
		super(alertGroupIds);
		this.userId = userId;
	}

	@Override
	@NonNull
	public String getUserId() {
		return userId;
	}

	@Override
	public @NonNull Set<String> getAlertGroupIds() {
		// Returns the token itself, not a copy, so adding or removing ids through the result
		// changes the token and its hash.
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeStringArray(toArray(new String[size()]));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MyGetUnreadMessageIdsRequestToken)) return false;

		MyGetUnreadMessageIdsRequestToken that = (MyGetUnreadMessageIdsRequestToken) o;

		// The instanceof check also admits subclasses. After the user id matches, the rest of the
		// comparison goes to StringSet.equals.
		return userId.equals(that.userId) && super.equals(o);

	}

	@Override
	public int hashCode() {
		// Starts from StringSet's hash and folds in the user id with multiplier 31.
		int result = super.hashCode();
		result = 31 * result + userId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Embeds the full hashCode. For example, user "u1" with two groups gives
		// "GetUnreadMsgIds_u1_2_" followed by that hash.
		return String.format("GetUnreadMsgIds_%s_%d_%d", userId, size(), hashCode());
	}
}
