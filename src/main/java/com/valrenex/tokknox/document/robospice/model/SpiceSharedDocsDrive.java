package com.valrenex.tokknox.document.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.document.robospice.DocsDriveService;
import com.valrenex.tokknox.document.robospice.request.GetDriveContentRequest;
import com.valrenex.tokknox.drive.model.Drive;
import com.valrenex.tokknox.drive.model.DriveContent;

import java.util.LinkedList;
import java.util.List;

/**
 * A shared documents {@link Drive} that uses RoboSpice.
 */
public class SpiceSharedDocsDrive implements Drive {

  private SpiceManager spiceMgr;
  private RequestListener<DriveContent> reqListener;
  private List<DriveListener> listeners;
  private String name;
  private long cacheExpiry;
  private String groupId;
  private boolean readOnly;

  /**
   * Initializes a new instance of {@link SpiceSharedDocsDrive} class.
   *
   * @param name The display name of this drive.
   * @param groupId The ID of the private group that acts as the underlying datastore of this drive.
   * @param readOnly True for read-only drive; otherwise, false.
   */
  public SpiceSharedDocsDrive(@NonNull String name, @NonNull String groupId, boolean readOnly) {
    // The manager is created here but serves requests only after start() is called with a context.
    this.spiceMgr = new SpiceManager(DocsDriveService.class);
    this.cacheExpiry = 0L;

    this.name = name;
    this.groupId = groupId;
    this.readOnly = readOnly;
  }

  /**
   * Start the internal service that will back all requests.
   *
   * @param context An activity, service or other Context-derived component.
   */
  public void start(@NonNull Context context) {
    spiceMgr.start(context);
  }

  /**
   * Stops the underlying spice manager.
   */
  public void stop() {
    spiceMgr.shouldStop();
  }

  /**
   * Sets the duration in milliseconds how much the result would be cached.
   *
   * @param milliseconds New duration in milliseconds allowed for use. It must be 1 or greater, or
   * one of the special values 0 or -1.
   */
  public void setCacheExpiryDuration(long milliseconds) {
    // Accepts any positive duration plus the two special values 0 and -1; every other negative
    // value is rejected.
    if (milliseconds <= 0L && 0L != milliseconds
      && -1L != milliseconds) {
      throw new IllegalArgumentException("Argument out of range");
    }
    this.cacheExpiry = milliseconds;
  }

  @Override
  public void addListener(@NonNull DriveListener l) {
    // The list is created lazily, so the failure and success callbacks must tolerate a null list.
    if (listeners == null) {
      listeners = new LinkedList<>();
    }
    // A listener registered twice is kept only once, so it is notified once per result.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  @Override
  public void removeListener(@NonNull DriveListener l) {
    if (listeners == null) {
      return;
    }
    listeners.remove(l);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public void mount() {
    if (reqListener == null) {
      reqListener = new DocGroupMessageListener();
    }

    // Only the first 2048 entries from index 0 are requested; later history is never loaded by
    // this drive.
    GetDriveContentRequest req = new GetDriveContentRequest(groupId, 0, 2048);
    // The group ID is the cache key, so mount() can be answered from cache within cacheExpiry.
    CachedSpiceRequest<DriveContent> cachedReq = new CachedSpiceRequest<>(req, groupId, cacheExpiry);
    spiceMgr.execute(cachedReq, reqListener);
  }

  @Override
  public void refresh() {
    if (reqListener == null) {
      reqListener = new DocGroupMessageListener();
    }

    GetDriveContentRequest req = new GetDriveContentRequest(groupId, 0, 2048);
    // An expiry of -1 under the same key as mount(), which RoboSpice reads as ignoring any cached
    // value.
    spiceMgr.execute(req, groupId, -1L, reqListener);
  }

  /**
   * Listener for use with RoboSpice that listens for document group download operations and
   * notifies parent drive.
   */
  private class DocGroupMessageListener implements RequestListener<DriveContent> {

    @Override
    public void onRequestFailure(SpiceException e) {
      if (listeners == null || listeners.size() == 0) {
        return;
      }
      // Report failure to download the shared documents.
      for (DriveListener l : listeners) {
        l.onDriveFailedToRefresh(SpiceSharedDocsDrive.this, e);
      }
    }

    @Override
    public void onRequestSuccess(DriveContent result) {
      if (listeners == null || listeners.size() == 0) {
        return;
      }
      // A null result is still reported as success, as content holding only the root.
      if (result == null) {
        // Generate an empty DriveContent object; this would have the tree's root only.
        DriveContent content = DriveContent.create();
        // Report an empty DriveContent object.
        for (DriveListener l : listeners) {
          l.onDriveRefreshed(SpiceSharedDocsDrive.this, content);
        }
      } else {
        // Report the DriveContent object that's downloaded by the spice manager.
        for (DriveListener l : listeners) {
          l.onDriveRefreshed(SpiceSharedDocsDrive.this, result);
        }
      }
    }

  }

}
