/*
 * Narrows a caching request identity to one specific item through an extra string identifier, so
 * requests for different items under the same API, user and flag stay distinct. The identifier is
 * written to and read from parcels after all parent fields. It also joins equality and hashing on
 * top of the parent's checks. Its text form keeps only the API name and the identifier.
 */
package com.valrenex.tokknox.app.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.users.model.Session;

/**
 * Identifies one set of request parameters so they can be globally compared.
 */
public class StringRequestId extends CachingRequestId {

  private final String identifier;

  public StringRequestId(@NonNull String apiName, @NonNull String identifier, boolean fromCache) {
    super(apiName, fromCache);
    this.identifier = identifier;
  }

  public StringRequestId(@NonNull String apiName, @NonNull AdminSession session, @NonNull String identifier, boolean fromCache) {
    super(apiName, session, fromCache);
    this.identifier = identifier;
  }

  public StringRequestId(@NonNull String apiName, @NonNull Session session, @NonNull String identifier, boolean fromCache) {
    super(apiName, session, fromCache);
    this.identifier = identifier;
  }

  public StringRequestId(Parcel in) {
    super(in);
    // Must come last to mirror writeToParcel, which appends the identifier after the parent's
    // fields.
    this.identifier = in.readString();
  }

  @NonNull
  public String getIdentifier() {
    return identifier;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(identifier);
  }

  public static final Parcelable.Creator<StringRequestId> CREATOR = new Parcelable.Creator<StringRequestId>() {
    @Override
    public StringRequestId createFromParcel(Parcel in) {
      return new StringRequestId(in);
    }

    @Override
    public StringRequestId[] newArray(int size) {
      return new StringRequestId[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    boolean result = true;
    if (this != o) {
      if (o == null || !getClass().equals(o.getClass())) {
        result = false;
      } else {
        StringRequestId lhs = (StringRequestId) o;
        // The identifier compares case-sensitively, unlike the username in the parent check.
        result = identifier.equals(lhs.identifier) && super.equals(o);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + identifier.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // For API detail and identifier 7 this gives detail_7, and the user, org and cache flag do not
    // appear in it.
    return getApiName() + "_" + identifier;
  }
}
