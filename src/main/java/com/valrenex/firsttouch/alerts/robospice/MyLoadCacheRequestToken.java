/*
 * Package-private request token for reading cached alerts: a set of group ids, a DateTime lower
 * bound and a count. The ids are copied into a list in the input set's iteration order, and
 * equals, hashCode and toString compare that list. The bound is parcelled only as epoch millis.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.firsttouch.alerts.model.AlertsCache;
import com.valrenex.tokknox.utils.StringSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

@SuppressWarnings({"WeakerAccess", "Convert2Diamond"})
final class MyLoadCacheRequestToken implements AlertsCache.RequestToken {
	private DateTime after;
	private int count;
	private List<String> groupIds;

	public static final Parcelable.Creator<MyLoadCacheRequestToken> CREATOR = new Parcelable.Creator<MyLoadCacheRequestToken>() {
		@Override
		public MyLoadCacheRequestToken createFromParcel(Parcel in) {
			return new MyLoadCacheRequestToken(in);
		}

		@Override
		public MyLoadCacheRequestToken[] newArray(int size) {
			return new MyLoadCacheRequestToken[size];
		}
	};

	public MyLoadCacheRequestToken(@NonNull Set<String> groupIds, @NonNull DateTime after, int count) {
		// Copies the ids, so later changes to the caller's set don't affect this token.
		this.groupIds = new ArrayList<String>(groupIds);
		this.after = after;
		this.count = count;
	}

	private MyLoadCacheRequestToken(Parcel in) {
		// Rebuilds the bound from epoch millis in the default time zone, reading fields in the
		// order writeToParcel writes them: millis, count, group list.
		this.after = new DateTime(in.readLong());
		this.count = in.readInt();
		this.groupIds = new ArrayList<String>();
		in.readStringList(this.groupIds);
	}

	public DateTime getAfter() {
		return after;
	}
	public Set<String> getGroupIds() {
		// Returns a new StringSet on each call, so the token's list can't be changed through the
		// result.
		return new StringSet(groupIds);
	}
	public int getCount() {
		return count;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(after.getMillis());
		dest.writeInt(count);
		dest.writeStringList(groupIds);
	}

	@Override
	public boolean equals(Object obj) {
		// List equality depends on order, so the same ids in another order make a different token.
		return
				this == obj ||
						(obj instanceof MyLoadCacheRequestToken &&
								this.count == ((MyLoadCacheRequestToken) obj).count &&
								this.after.equals(((MyLoadCacheRequestToken) obj).after) &&
								this.groupIds.equals(((MyLoadCacheRequestToken) obj).groupIds));
	}

	@Override
	public int hashCode() {
		// Count, group list and bound are combined with multiplier 31 from a fixed seed, the same
		// fields equals compares.
		return
				(((((62465 + count) * 31) +
						groupIds.hashCode()) * 31) +
						after.hashCode());
	}

	@Override
	public String toString() {
		// For example, a bound at 1000 ms and count 20 gives "LoadCache_1000_20_" followed by the
		// list hash. Group ids appear only as that hash.
		return String.format("LoadCache_%d_%d_%d", after.getMillis(), count, groupIds.hashCode());
	}
}
