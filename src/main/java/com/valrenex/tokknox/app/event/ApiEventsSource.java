/*
 * Broadcasts API request outcomes to java.util.Observable observers as SuccessEvent, FailureEvent
 * or CacheMissEvent objects, each tagged with its request id.
 */
package com.valrenex.tokknox.app.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.app.request.CachingRequestId;
import com.valrenex.tokknox.app.request.RequestId;

import java.util.Observable;

public class ApiEventsSource extends Observable {

  public void notifySuccess(@NonNull RequestId requestId, @Nullable Object result) {
    // notifyObservers does nothing unless setChanged was called first, so each notify method marks
    // the change before sending.
    setChanged();
    // Observers are called synchronously on the calling thread.
    notifyObservers(new SuccessEvent(requestId, result));
  }

  public void notifyFailure(@NonNull RequestId requestId, @Nullable Throwable error) {
    setChanged();
    notifyObservers(new FailureEvent(requestId, error));
  }

  public void notifyCacheMiss(@NonNull CachingRequestId requestId) {
    setChanged();
    notifyObservers(new CacheMissEvent(requestId));
  }
}
