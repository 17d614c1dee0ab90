/*
 * Captures which API a request targets, plus the optional user and organisation it runs for, as a
 * value that can be compared, hashed, turned into a text key and sent through Android Parcels. The
 * API-name-only constructor leaves user and org null, and the admin-session constructor fills only
 * the user. Equality ignores case in the username but not in the API name or org. hashCode
 * lowercases the username so that it matches equals.
 */
package com.valrenex.tokknox.app.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Identifies one set of request parameters so they can be globally compared.
 */
public class RequestId implements Parcelable {

  private final String apiName;
  private final String username;
  private final String orgId;

  public RequestId(@NonNull String apiName) {
    this.apiName = apiName;
    username = null;
    orgId = null;
  }

  public RequestId(@NonNull String apiName, @NonNull Session session) {
    this.apiName = apiName;
    this.username = session.getUsername();
    this.orgId = session.getOrgId();
  }

  public RequestId(@NonNull String apiName, @NonNull AdminSession session) {
    this.apiName = apiName;
    this.username = session.getUsername();
    this.orgId = null;
  }

  /**
   * Fields are read in the same order writeToParcel writes them, and subclasses read their own
   * extra fields after calling this.
   */
  protected RequestId(Parcel in) {
    apiName = in.readString();
    username = in.readString();
    orgId = in.readString();
  }

  @NonNull
  public String getApiName() {
    return apiName;
  }

  @Nullable
  public String getUsername() {
    return username;
  }

  @NonNull
  protected String getSanitizedUsername() {
    return StringUtils.isBlank(username) ? "" : username.replace("@", "_at_");
  }

  @Nullable
  public String getOrgId() {
    return orgId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(apiName);
    dest.writeString(username);
    dest.writeString(orgId);
  }

  public static final Parcelable.Creator<RequestId> CREATOR = new Parcelable.Creator<RequestId>() {
    @Override
    public RequestId createFromParcel(Parcel in) {
      return new RequestId(in);
    }

    @Override
    public RequestId[] newArray(int size) {
      return new RequestId[size];
    }
  };

  @Override
  public boolean equals(Object o) {
    boolean result = true;
    if (this != o) {
      if (o == null || !getClass().equals(o.getClass())) {
        result = false;
      } else {
        RequestId lhs = (RequestId) o;
        // A null field matches only another null, and usernames compare ignoring case, so Bob and
        // bob are equal here.
        result = apiName.equals(lhs.apiName)
            && !(username == null ? lhs.username != null : !StringUtils.equalsIgnoreCase(username, lhs.username))
            && !(orgId == null ? lhs.orgId != null : !orgId.equals(lhs.orgId));
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = 3131 + apiName.hashCode();
    // usernames compare case-insensitively, so hash them the same way
    result = 31 * result + (username == null ? 0 : username.toLowerCase(Locale.ROOT).hashCode());
    result = 31 * result + (orgId != null ? orgId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return String.format("%s_%s_%s",
        apiName,
        username == null ? "anonymous" : sanitizeUsername(username),
        orgId == null ? "no_org" : orgId
    );
  }

  protected static String sanitizeUsername(@NonNull String username) {
    return username.replace("@", "_at_");
  }
}
