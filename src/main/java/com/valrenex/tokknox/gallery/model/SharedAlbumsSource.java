/*
 * Declares a source of shared albums that loads an album by ID and item type, deletes items and
 * changes their read status. It reports every result back through a nested listener interface
 * rather than through return values. Callers register a listener first, then call load, delete or
 * updateReadStatus, and wait for the matching callback.
 */
package com.valrenex.tokknox.gallery.model;

import com.valrenex.tokknox.gallery.robospice.model.SharedAlbum;
import com.valrenex.tokknox.utils.StringSet;

import java.util.Set;

public interface SharedAlbumsSource {

  /**
   * Its callbacks all do nothing, so a listener that cares about only a few events can extend it
   * and override just those.
   */
  static class SimpleSharedAlbumsSourceListener implements SharedAlbumsSourceListener {

    @Override
    public void onSharedAlbumLoaded(SharedAlbumsSource src, SharedAlbum album) {}

    @Override
    public void onSharedAlbumNotFoundInCache(SharedAlbumsSource src, String id) {}

    @Override
    public void onSharedAlbumFailedToLoad(SharedAlbumsSource src, String id, Exception e) {}

    @Override
    public void onItemsDeleted(SharedAlbumsSource src, StringSet ids) {}

    @Override
    public void onItemReadStatusUpdated(SharedAlbumsSource src, String id, boolean status) {}

    @Override
    public void onItemReadStatusUpdated(SharedAlbumsSource src, Set<String> ids, boolean status) {}
  }

  static interface SharedAlbumsSourceListener {
    /**
     * Receives the assembled album once a load succeeds.
     */
    void onSharedAlbumLoaded(SharedAlbumsSource src, SharedAlbum album);
    /**
     * Called when a cache-only load finds nothing stored for the album ID.
     */
    void onSharedAlbumNotFoundInCache(SharedAlbumsSource src, String id);
    void onSharedAlbumFailedToLoad(SharedAlbumsSource src, String id, Exception e);
    void onItemsDeleted(SharedAlbumsSource src, StringSet ids);
    void onItemReadStatusUpdated(SharedAlbumsSource src, String id, boolean status);
    /**
     * The set overload reports a batch update, and the single-ID overload above reports one item.
     */
    void onItemReadStatusUpdated(SharedAlbumsSource src, Set<String> ids, boolean status);
  }

  void addListener(SharedAlbumsSourceListener l);
  void removeListener(SharedAlbumsSourceListener l);
  /**
   * The item type picks which kind of album item is kept in the loaded album.
   */
  void load(String albumId, String itemType);
  /**
   * When retrieveFromCacheOnly is true, only stored data is read and no server request is made.
   */
  void load(String albumId, String itemType, boolean retrieveFromCacheOnly);
  void delete(StringSet itemIds);
  void updateReadStatus(String itemId, boolean status);
  void updateReadStatus(Set<String> itemIds, boolean status);
}
