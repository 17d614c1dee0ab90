/*
 * Posts a user profile's names, nickname, phone numbers and optional avatar to updateUserInfo for
 * the session given to the constructor. The constructor rejects an avatar that comes without a
 * ContentResolver. buildRequest assembles the form, and loadDataFromNetwork parses the reply of
 * executeRequest into an ApiResponse returned as is.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.UserProfile;
import com.valrenex.tokknox.utils.ImageUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.apache.commons.lang3.StringUtils;

public class UpdateProfileRequest extends TokKnoxApiRequest<ApiResponse> {
  private final UserProfile profile;
  private final Uri avatar;
  private final ContentResolver resolver;

  public UpdateProfileRequest(@NonNull Session session, @NonNull UserProfile profile,
                              @Nullable Uri avatar, @Nullable ContentResolver resolver) {
    super(ApiResponse.class, session);
    if (avatar != null && resolver == null) {
      throw new IllegalArgumentException("Must provider content resolver to resolve avatar URI");
    }
    this.profile = profile;
    this.avatar = avatar;
    this.resolver = resolver;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    // Names are always sent; the nickname goes out under the displayName key, and it and each
    // phone number are added only when non-blank.
    FormEncodingBuilder formBuilder = new FormEncodingBuilder().
            add("firstName", profile.getFirstName()).
            add("lastName", profile.getLastName());
    String displayName = profile.getNickname();
    if (StringUtils.isNotBlank(displayName)) {
      formBuilder.add("displayName", displayName);
    }
    String phoneNumber = profile.getMobilePhoneNumber();
    if (StringUtils.isNotBlank(phoneNumber)) {
      formBuilder.add("phoneNumber", phoneNumber);
    }
    String homePhoneNumber = profile.getHomePhoneNumber();
    if (StringUtils.isNotBlank(homePhoneNumber)) {
      formBuilder.add("homePhoneNumber", homePhoneNumber);
    }

    // Any exception while encoding the avatar is caught and printed, so a picture that cannot be
    // read is dropped and the profile update still goes out; a null encoding likewise leaves the
    // picture out.
    if (avatar != null && resolver != null) {
      try {
        String avatarStr = ImageUtils.getBase64Avatar(resolver, avatar);
        if (avatarStr != null) {
          formBuilder.add("profilePicture", avatarStr);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    builder.url(serverBaseUrl+ "updateUserInfo").post(formBuilder.build());
  }

  @Override
  public ApiResponse loadDataFromNetwork() throws Exception {
    return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
  }
}
