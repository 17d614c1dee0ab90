/*
 * Event for a completed API request, holding the request id and an untyped result that observers
 * cast to the type they expect.
 */
package com.valrenex.tokknox.app.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.RequestId;

public class SuccessEvent extends ApiEvent {

  private final Object result;

  /**
   * A null result is allowed, so observers must check it before casting.
   */
  public SuccessEvent(@NonNull RequestId requestId, @Nullable Object result) {
    super(requestId);
    this.result = result;
  }

  @Nullable
  public Object getResult() {
    return result;
  }
}
