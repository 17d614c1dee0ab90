/*
 * Sends a new password to the server: buildRequest fills the given builder with a form POST to
 * updateUserPassword carrying the password, and loadDataFromNetwork parses the response of
 * executeRequest as an ApiResponse.
 */
package com.valrenex.tokknox.users.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class UpdatePasswordRequest extends TokKnoxApiRequest<ApiResponse> {
  private static final String API_NAME = "updateUserPassword";
  private final String newPwd;

  public UpdatePasswordRequest(@NonNull String newPwd) {
    super(ApiResponse.class);
    this.newPwd = newPwd;
  }

  @Override
  protected void buildRequest(Request.Builder builder) {
    RequestBody formBody = new FormEncodingBuilder().add("password", newPwd).build();
    builder.url(serverBaseUrl+API_NAME).post(formBody);
  }

  @Override
  public ApiResponse loadDataFromNetwork() throws Exception {
    // The parsed ApiResponse is returned whether or not it reports success, so the caller must
    // check isSucceeded.
    Response response = executeRequest();
    return getGson().fromJson(response.body().charStream(), ApiResponse.class);
  }
}
