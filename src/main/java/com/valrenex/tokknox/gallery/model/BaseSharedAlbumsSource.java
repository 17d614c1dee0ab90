/*
 * Keeps a list of listeners for a shared-album source and gives subclasses one notify method per
 * listener callback. A subclass finishes its loading, deletion or read-status work and then calls
 * the matching notify method. Each notify method calls every registered listener in turn, in the
 * order they were added. The listener list is created on the first add.
 */
package com.valrenex.tokknox.gallery.model;

import com.valrenex.tokknox.gallery.robospice.model.SharedAlbum;
import com.valrenex.tokknox.utils.StringSet;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class BaseSharedAlbumsSource implements SharedAlbumsSource {

  /**
   * Stays null until the first addListener call, which is why every method below checks for null.
   */
  private List<SharedAlbumsSourceListener> listeners;

  @Override
  public void addListener(SharedAlbumsSourceListener l) {
    if (l == null) {
      throw new IllegalArgumentException("Must supply the listener instance");
    }

    if (listeners == null) {
      listeners = new LinkedList<SharedAlbumsSourceListener>();
    }

    // Adding the same listener twice has no effect, so each listener gets one call per event.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  @Override
  public void removeListener(SharedAlbumsSourceListener l) {
    if (l == null) {
      throw new IllegalArgumentException("Must supply the listener instance");
    }

    if (listeners != null) {
      // Removing a listener that was never added, or removing before any add, does nothing.
      listeners.remove(l);
    }
  }

  /**
   * Returns without doing anything when no listeners are registered. This same guard opens every
   * notify method below.
   */
  protected void notifySharedAlbumLoaded(SharedAlbum album) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

    // The source passed to each listener is this object, so one listener can tell several sources
    // apart.
    for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onSharedAlbumLoaded(this, album);
    }
  }
  protected void notifySharedAlbumNotInCache(String id) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

  for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onSharedAlbumNotFoundInCache(this, id);
    }
  }

  protected void notifySharedAlbumFailedToLoad(String id, Exception error) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

    for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onSharedAlbumFailedToLoad(this, id, error);
    }
  }

  protected void notifyItemsDeleted(StringSet ids) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

    for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onItemsDeleted(this, ids);
    }
  }

  protected void notifyItemReadStatusUpdated(String id, boolean status) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

    for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onItemReadStatusUpdated(this, id, status);
    }
  }

  protected void notifyItemsReadStatusUpdated(Set<String> ids, boolean status) {
    if (listeners == null || listeners.size() == 0) {
      return;
    }

    // The set of IDs goes to the set overload of onItemReadStatusUpdated, not the single-ID one.
    for(SharedAlbumsSource.SharedAlbumsSourceListener l: listeners) {
      l.onItemReadStatusUpdated(this, ids, status);
    }
  }
}
