/*
 * Ties a RoboSpice SpiceManager to an activity's lifecycle and tracks the ids of requests still
 * pending, so their listeners can be reattached after the activity is recreated. Subclasses record
 * ids with addRequest. onSaveInstanceState writes the list to the Bundle and onCreate reads it
 * back. onStart then starts the manager and calls restoreRequestListener once per stored id, so
 * onCreate has to run before onStart for restored ids to be replayed. The inner
 * ApiResponseListener removes its id once a response resolves and forwards the outcome to its
 * onSuccess or onFailure hook.
 */
package com.valrenex.tokknox.robospice.interactor;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.app.request.RequestId;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.model.ApiResponse;

import java.util.ArrayList;

public abstract class BaseSpiceInteractor implements ActivityLifeCycleListener {

  private final Context context;
  private final SpiceManager spiceManager;

  /**
   * Null until the first addRequest or a restore from saved state; addRequest does no duplicate
   * check, so an id can appear twice, and removeRequest drops only one occurrence.
   */
  private ArrayList<RequestId> requestIds;

  protected BaseSpiceInteractor(@NonNull final Context context, @NonNull final SpiceManager spiceManager) {
    this.context = context;
    this.spiceManager = spiceManager;
  }

  /**
   * The key carries the concrete subclass name, so interactors of different subclasses saving into
   * one Bundle do not overwrite each other's lists.
   */
  private String getRequestIdStateKey() {
    return getClass().getName() + ".StateKey.requestIds";
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Replaces the list outright; it is null when nothing was saved under the key, which
      // includes an empty list, since onSaveInstanceState skips that case.
      this.requestIds = savedInstanceState.getParcelableArrayList(getRequestIdStateKey());
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull final Bundle outState) {
    if (requestIds != null && !requestIds.isEmpty()) {
      outState.putParcelableArrayList(getRequestIdStateKey(), this.requestIds);
    }
  }

  @Override
  public void onStart() {
    // Stored listeners are replayed only when this call actually starts the manager; if it was
    // already started, no restoreRequestListener calls are made.
    if (!spiceManager.isStarted()) {
      this.spiceManager.start(context);

      if (requestIds != null) {
        for (final RequestId reqId : this.requestIds) {
          restoreRequestListener(spiceManager, reqId);
        }
      }
    }
  }

  @Override
  public void onStop() {
    if (spiceManager.isStarted()) {
      // Guarded by isStarted, so an onStop without a matching start makes no call on the manager.
      spiceManager.shouldStop();
    }
  }

  @NonNull
  protected Context getContext() {
    return context;
  }

  @NonNull
  protected SpiceManager getSpiceManager() {
    return spiceManager;
  }

  protected final boolean isRequestInProgress(@NonNull final RequestId id) {
    return this.requestIds != null && this.requestIds.contains(id);
  }

  protected final void addRequest(@NonNull final RequestId id) {
    if (this.requestIds == null) {
      this.requestIds = new ArrayList<>();
    }

    this.requestIds.add(id);
  }

  protected final void removeRequest(@NonNull final RequestId id) {
    if (this.requestIds != null) {
      this.requestIds.remove(id);
    }
  }

  /**
   * Called from onStart once for each saved id, with the just-started manager, so the subclass can
   * attach a listener for that id.
   */
  protected abstract void restoreRequestListener(@NonNull final SpiceManager spiceManager, @NonNull final RequestId requestId);

  public class ApiResponseListener implements PendingRequestListener<ApiResponse> {

    private final RequestId requestId;

    public ApiResponseListener(@NonNull final RequestId requestId) {
      this.requestId = requestId;
    }

    @NonNull
    public RequestId getRequestId() {
      return requestId;
    }

    @Override
    public void onRequestNotFound() {
      // When no running request matches the id, the result is read from the cache under the same
      // id with expiry 0L, and the cached answer comes back through this same listener.
      spiceManager.getFromCache(ApiResponse.class, requestId, 0L, this);
    }

    @Override
    public void onRequestFailure(final SpiceException spiceException) {
      // The id is removed before the hook runs, so isRequestInProgress already returns false
      // inside onFailure.
      removeRequest(requestId);
      onFailure(spiceException);
    }

    @Override
    public void onRequestSuccess(final ApiResponse apiResponse) {
      if (apiResponse != null) {
        if (apiResponse.isSucceeded()) {
          removeRequest(requestId);
          onSuccess();
        } else {
          // A reply whose result is not "OK" is wrapped as a failure carrying the API name,
          // errorCode and errorMessage, so it takes the same removal and onFailure path as a
          // transport error.
          onRequestFailure(new SpiceException(
              new TokKnoxApiException(requestId.getApiName(), apiResponse.errorCode, apiResponse.errorMessage)));
        }
      } else {
        // A null reply is reported as a failure with a null exception, which is why onFailure
        // accepts null.
        onRequestFailure(null);
      }
    }

    protected void onSuccess() {
    }

    protected void onFailure(@Nullable final Throwable error) {
    }
  }
}
