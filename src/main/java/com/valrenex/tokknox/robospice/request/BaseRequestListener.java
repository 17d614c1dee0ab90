/*
 * Generic listener that binds a RoboSpice request to an id and reports its outcome through the
 * BaseSpiceApi event source. In both outcome paths the api forgets the id first, and only then is
 * the event fired. When a pending-request lookup finds nothing running, the listener reads the
 * cache with the same type and id, and that read again ends in onRequestSuccess or
 * onRequestFailure.
 */
package com.valrenex.tokknox.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.BaseSpiceApi;

public class BaseRequestListener<T> implements PendingRequestListener<T> {

  private final Class<T> resultType;
  private final BaseSpiceApi spiceApi;

  private final RequestId requestId;

  public BaseRequestListener(@NonNull final Class<T> resultType, @NonNull final BaseSpiceApi spiceApi, @NonNull final RequestId requestId) {
    this.resultType = resultType;
    this.spiceApi = spiceApi;
    this.requestId = requestId;
  }

  @NonNull
  public final RequestId getRequestId() {
    return requestId;
  }

  @NonNull
  public final BaseSpiceApi getSpiceApi() {
    return spiceApi;
  }

  @Override
  public final void onRequestNotFound() {
    // Final, so every subclass keeps this cache fallback; expiry 0L is passed along with the id.
    spiceApi.getSpiceManager().getFromCache(resultType, requestId, 0L, this);
  }

  @Override
  public void onRequestSuccess(final T t) {
    if (t != null) {
      spiceApi.forgetRequestId(requestId);
      spiceApi.getEventsSource().notifySuccess(requestId, t);
    } else {
      // A null result is treated as a failure with a null exception.
      onRequestFailure(null);
    }
  }

  @Override
  public void onRequestFailure(final SpiceException spiceException) {
    spiceApi.forgetRequestId(requestId);
    spiceApi.getEventsSource().notifyFailure(requestId, spiceException);
  }
}
