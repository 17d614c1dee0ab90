package com.valrenex.tokknox.app.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.CachingRequestId;

/**
 * An event which is fired on a cache miss for a {@link CachingRequestId}.
 */
public class CacheMissEvent extends ApiEvent {

  /**
   * Has no payload; the request id is all an observer needs.
   */
  public CacheMissEvent(@NonNull CachingRequestId requestId) {
    super(requestId);
  }

}
