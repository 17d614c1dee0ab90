/*
 * Base for events about an API request. Each carries the RequestId that observers use to match the
 * event to the request they issued.
 */
package com.valrenex.tokknox.app.event;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.app.request.RequestId;

public abstract class ApiEvent {

  private final RequestId requestId;

  public ApiEvent(@NonNull RequestId requestId) {
    this.requestId = requestId;
  }

  @NonNull
  public RequestId getRequestId() {
    return requestId;
  }
}
