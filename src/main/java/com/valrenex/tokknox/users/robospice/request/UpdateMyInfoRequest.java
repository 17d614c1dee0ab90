/*
 * Sends a user's contact details, and optionally a new avatar, as a form POST to updateUserInfo.
 * Only when that call succeeds and the user carries extras, it sends those extras with the session
 * role in a second POST to updateUserOrgInfo. loadDataFromNetwork runs both calls on one OkHttp
 * client, and decorateRequest adds the session cookie and user agent to each. The returned
 * ApiResponse comes from the last call made, so a failed second call is what the caller sees even
 * though the first succeeded.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateMyInfoRequest extends TokKnoxApiRequest<ApiResponse> {
  private static final String TAG = "UpdateMyInfoReq";
  private static final String UPDATE_USER_ORG_INFO_API_NAME = "updateUserOrgInfo";
  private User newInfo;
  private Uri newAvatarUri;
  private Context context;

  /**
   * A content: or file: avatar URI can only be read through a ContentResolver, so such a URI
   * without a context is rejected here rather than at load time; other schemes, or a null avatar,
   * are accepted with a null context.
   */
  public UpdateMyInfoRequest(Context context, @NonNull User newInfo, Uri newAvatar) {
    super(ApiResponse.class);
    if (newAvatar != null) {
      String scheme = newAvatar.getScheme();
      if ((StringUtils.equalsIgnoreCase(scheme, "content") ||
              StringUtils.equalsIgnoreCase(scheme, "file")) && context == null) {
        throw new IllegalArgumentException("Must supply the context instance to resolve the newAvatar URI");
      }
    }
    this.newInfo = newInfo;
    newAvatarUri = newAvatar;
    this.context = context != null ? context.getApplicationContext() : null;
  }

  @Override
  public ApiResponse loadDataFromNetwork() throws Exception {
    // First and last name are always sent; each optional field below goes into the form only when
    // non-blank, so an empty or whitespace-only value leaves the field out.
    FormEncodingBuilder formBuilder = new FormEncodingBuilder().add("firstName", newInfo.getFirstName()).
            add("lastName", newInfo.getLastName());
    String displayName = newInfo.getDisplayName();
    if (StringUtils.isNotBlank(displayName)) {
      formBuilder.add("displayName", displayName);
    }
    String phoneNumber = newInfo.getMobilePhoneNumber();
    if (StringUtils.isNotBlank(phoneNumber)) {
      formBuilder.add("phoneNumber", phoneNumber);
    }
    String homePhoneNumber = newInfo.getHomePhoneNumber();
    if (StringUtils.isNotBlank(homePhoneNumber)) {
      formBuilder.add("homePhoneNumber", homePhoneNumber);
    }
    String workPhoneNumber = newInfo.getWorkPhoneNumber();
    if (StringUtils.isNotBlank(workPhoneNumber)) {
      formBuilder.add("workPhoneNumber", workPhoneNumber);
    }
    String address = newInfo.getAddress();
    if (StringUtils.isNotBlank(address)) {
      formBuilder.add("address", address);
    }
    // Set only when the picture really went into the form, so the cached thumbnail is dropped only
    // after a new picture was sent.
    boolean newAvatarUploaded = false;
    if (newAvatarUri != null) {
      // If getBase64Avatar returns null, or there is no context to read the picture with, the
      // picture is simply left out; an exception from it fails the whole request.
      String avatar = context != null ? ImageUtils.getBase64Avatar(context.getContentResolver(), newAvatarUri) : null;
      if (avatar != null) {
        formBuilder.add("profilePicture", avatar);
        newAvatarUploaded = true;
      }
    }

    OkHttpClient client = getOkHttpClient();
    Request.Builder requestBuilder = decorateRequest(new Request.Builder().url(serverBaseUrl + "updateUserInfo").post(formBuilder.build()));
    Request request = requestBuilder.build();
    Response response = client.newCall(request).execute();
    // A non-2xx status closes the body to release the connection and fails the request with an
    // IOException; the response's toString supplies the status in the message.
    if (!response.isSuccessful()) {
      response.body().close();
      throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
    }

    // A 2xx reply can still report failure in its JSON; that case is only logged, and the failed
    // result is returned without sending the extras.
    ApiResponse result  = getGson().fromJson(response.body().charStream(), ApiResponse.class);
    if (!result.isSucceeded()) {
      TokKnoxLog.e(TAG, "Failed to update information of user with ID %s! Error code: %d, error message: %s", session.getUserId(), result.errorCode, result.errorMessage);
    }
    else {
      if (newAvatarUploaded) {
        ThumbnailUtils.removeUserAvatarCache(context, newInfo.getUserId());
      }

      // Organization specific extras are sent in a separate call
      Map<String, Object> extras = newInfo.getAllExtras();
      if (extras != null) {
        formBuilder = new FormEncodingBuilder().add("extras", getGson().toJson(extras));
        String role = session.getRole();
        // The role field is always present: a blank or null session role is sent as an empty
        // string.
        if (StringUtils.isNotBlank(role)) {
          formBuilder.add("role", role);
        }
        else {
          formBuilder.add("role", StringUtils.EMPTY);
        }

        requestBuilder = decorateRequest(new Request.Builder().url(serverBaseUrl + UPDATE_USER_ORG_INFO_API_NAME).post(formBuilder.build()));
        request = requestBuilder.build();
        response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
          response.body().close();
          throw new IOException(String.format("Unexpected HTTP %s response code %s to URL %s", request.method(), response, request.urlString()));
        }

        // This result replaces the first call's, so its success or failure is what
        // loadDataFromNetwork returns.
        result  = getGson().fromJson(response.body().charStream(), ApiResponse.class);
        if (!result.isSucceeded()) {
          TokKnoxLog.e(TAG, "Failed to update organization specific information of user with ID %s! Error code: %d, error message: %s", session.getUserId(), result.errorCode, result.errorMessage);
        }
      }
    }
    return result;
  }

  /**
   * addHeader appends a Cookie header while header replaces any earlier User-Agent value; a
   * missing cookie only logs a warning, and the request still goes out without it.
   */
  private Request.Builder decorateRequest(Request.Builder builder) {
    String cookieParams = session.getAuthenticationParameters();
    if (cookieParams != null) {
      builder.addHeader("Cookie", cookieParams);
    }
    else {
      TokKnoxLog.w(TAG, "Request requires cookies but it is missing from the session of %s!", session.getUsername());
    }
    if (StringUtils.isNotBlank(userAgent)) {
      builder.header("User-Agent", userAgent);
    }
    return builder;
  }


}
