/*
 * Listener for requests returning ApiResponse, adding a status check to the base handling. A reply
 * with result "OK" makes the api forget the id and fire a success event. Any other reply becomes a
 * TokKnoxApiException built from errorCode and errorMessage, sent through the inherited failure
 * path, which also forgets the id.
 */
package com.valrenex.tokknox.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.BaseSpiceApi;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;

public class ApiResponseRequestListener extends BaseRequestListener<ApiResponse> {

  public ApiResponseRequestListener(@NonNull final BaseSpiceApi spiceApi, @NonNull final RequestId requestId) {
    super(ApiResponse.class, spiceApi, requestId);
  }

  @Override
  public void onRequestSuccess(final ApiResponse apiResponse) {
    if (apiResponse != null) {
      if (apiResponse.isSucceeded()) {
        final BaseSpiceApi spiceApi = getSpiceApi();
        final RequestId requestId = getRequestId();
        spiceApi.forgetRequestId(requestId);
        // The success event carries null data, since the reply holds only status fields.
        spiceApi.getEventsSource().notifySuccess(requestId, null);
      } else {
        onRequestFailure(new SpiceException(
            new TokKnoxApiException(getRequestId().getApiName(), apiResponse.errorCode, apiResponse.errorMessage)));
      }
    } else {
      // A null reply fails with a null exception.
      onRequestFailure(null);
    }
  }
}
