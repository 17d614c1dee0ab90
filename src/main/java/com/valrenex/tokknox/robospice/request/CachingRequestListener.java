/*
 * Listener for requests keyed by a CachingRequestId: a null result from a cache read is reported
 * as a cache miss rather than a failure, and every other result goes to the base handling.
 */
package com.valrenex.tokknox.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.robospice.BaseSpiceApi;

public class CachingRequestListener<T> extends BaseRequestListener<T> {

  public CachingRequestListener(@NonNull final Class<T> resultType, @NonNull final BaseSpiceApi spiceApi, @NonNull final CachingRequestId requestId) {
    super(resultType, spiceApi, requestId);
  }

  @Override
  public void onRequestSuccess(final T t) {
    // The cast holds because the constructor only accepts a CachingRequestId.
    final CachingRequestId requestId = (CachingRequestId) getRequestId();
    // A null result when isFromCache is false still reaches the base class, where it becomes a
    // failure.
    if (t == null && requestId.isFromCache()) {
      final BaseSpiceApi spiceApi = getSpiceApi();
      spiceApi.forgetRequestId(requestId);
      spiceApi.getEventsSource().notifyCacheMiss(requestId);
    } else {
      super.onRequestSuccess(t);
    }
  }
}
