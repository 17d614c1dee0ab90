/*
 * Event for a failed API request, holding the request id and the error that caused the failure.
 */
package com.valrenex.tokknox.app.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.RequestId;

public class FailureEvent extends ApiEvent {

  private final Throwable error;

  /**
   * The error may be null, so observers must handle a failure that has no cause.
   */
  public FailureEvent(@NonNull RequestId requestId, @Nullable Throwable error) {
    super(requestId);
    this.error = error;
  }

  @Nullable
  public Throwable getError() {
    return error;
  }
}
