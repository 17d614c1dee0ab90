/*
 * Adds a flag to the request identity saying whether a result may come from cache, so two requests
 * that differ only in that flag are distinct keys. The flag is parceled after the parent's three
 * strings. It also takes part in equality and hashing on top of the parent's rules.
 */
package com.valrenex.tokknox.app.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.users.model.Session;

public class CachingRequestId extends RequestId {

  private final boolean fromCache;

  public CachingRequestId(@NonNull String apiName, boolean fromCache) {
    super(apiName);
    this.fromCache = fromCache;
  }

  public CachingRequestId(@NonNull String apiName, @NonNull Session session, boolean fromCache) {
    super(apiName, session);
    this.fromCache = fromCache;
  }

  public CachingRequestId(@NonNull String apiName, @NonNull AdminSession session, boolean fromCache) {
    super(apiName, session);
    this.fromCache = fromCache;
  }

  public CachingRequestId(Parcel in) {
    super(in);
    // Read after super(in) because writeToParcel writes the flag after the parent's fields, and
    // the read order must match the write order exactly.
    fromCache = in.readInt() != 0;
  }

  public boolean isFromCache() {
    return fromCache;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(fromCache ? 1 : 0);
  }

  public static final Parcelable.Creator<CachingRequestId> CREATOR = new Parcelable.Creator<CachingRequestId>() {
    @Override
    public CachingRequestId createFromParcel(Parcel in) {
      return new CachingRequestId(in);
    }

    @Override
    public CachingRequestId[] newArray(int size) {
      return new CachingRequestId[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    boolean result = true;
    if (this != o) {
      // An exact class match means a plain RequestId with the same fields is never equal to this
      // object.
      if (o == null || !getClass().equals(o.getClass())) {
        result = false;
      } else {
        CachingRequestId lhs = (CachingRequestId) o;
        result = fromCache == lhs.fromCache && super.equals(o);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A true flag adds 1, so with parent hash h the two flag values give 31h+1 and 31h.
    result = 31 * result + (fromCache ? 1 : 0);
    return result;
  }
}
