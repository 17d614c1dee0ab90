/*
 * Loads shared albums and changes their items through RoboSpice with two SpiceManagers. One
 * manager handles album history loads, and the other handles delete and read-status requests. A
 * load fetches the album's message history, turns completed messages into album items of the
 * requested type, and reports the album to the base-class listeners. It also stores counts in
 * SharedPreferences, which set how many messages the next load asks for. start must be called
 * before any request, and stop when the source is no longer needed.
 */
package com.valrenex.tokknox.gallery.robospice.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.gallery.model.BaseSharedAlbumsSource;
import com.valrenex.tokknox.gallery.robospice.GalleryApiService;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.messaging.robospice.request.DeleteMessagesRequest;
import com.valrenex.tokknox.messaging.robospice.request.GetGroupHistoryRequest;
import com.valrenex.tokknox.messaging.robospice.request.UpdateReadStatusRequest;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SpiceSharedAlbumsSource extends BaseSharedAlbumsSource {

  private static final String TAG = "SpiceSharedAlbumsSource";

  /**
   * This fixed cache key lets start() reattach to a delete that is still pending.
   */
  private static final String CACHE_KEY_DELETE_ITEMS = "DeleteSharedAlbumItems";
  private static final String CACHE_KEY_UPDATE_READ_STATUS_PREFIX = "MarkMessageRead-";

  private static final String PREF_FILE = "SpiceSharedAlbumSource.pref";
  /**
   * These prefixes are followed by the album ID, so each album keeps its own counts.
   */
  private static final String PREF_KEY_LAST_KNOWN_ITEMS_COUNT_PREFIX = "LastKnownItemsCount_";
  private static final String PREF_KEY_LAST_KNOWN_BROKEN_ITEMS_COUNT_PREFIX = "LastKnownBrokenItemsCount_";

  /**
   * Each load asks for this many messages beyond the last known item and broken counts.
   */
  private static final int NEXT_LOAD_INCREMENT = 1024;

  private SpiceManager spiceMgr;
  private SpiceManager apiSpiceMgr;
  private Context ctx;
  /**
   * Used only for cache-only loads. It starts at 0 unless setCacheExpiryDuration changes it.
   */
  private long cacheExpiry;

  public SpiceSharedAlbumsSource(Context ctx) {
    this.spiceMgr = new SpiceManager(GalleryApiService.class);
    this.apiSpiceMgr = new SpiceManager(GalleryApiService.class);
    this.cacheExpiry = 0;

    if (ctx == null) {
      throw new IllegalArgumentException("Must supply the context instance");
    }
    this.ctx = ctx;
  }

  /**
   * If a delete made under CACHE_KEY_DELETE_ITEMS is still running, delReqListener is attached to
   * it, so its result still reaches the listeners.
   */
  public void start() {
    spiceMgr.start(ctx);
    apiSpiceMgr.start(ctx);
    apiSpiceMgr.addListenerIfPending(StringSet.class, CACHE_KEY_DELETE_ITEMS, delReqListener);
  }

  public void stop() {
    apiSpiceMgr.shouldStop();
    spiceMgr.shouldStop();
  }

  /**
   * Accepts any value of zero or more, and also -1. Any other negative value throws.
   */
  public void setCacheExpiryDuration(long milliseconds) {
    if (milliseconds > 0 || 0 == milliseconds || -1 == milliseconds) {
      cacheExpiry = milliseconds;
    } else {
      throw new IllegalArgumentException("Argument out of range");
    }
  }

  /**
   * For example, 40 stored items and 3 broken ones give a request count of 40 + 3 + 1024 = 1067.
   * An album never loaded before asks for 1024.
   */
  @Override
  public void load(String id, String type) {
    if (id == null) {
      throw new IllegalArgumentException("Must supply the album ID");
    }

    SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

    int count = pref.getInt(PREF_KEY_LAST_KNOWN_ITEMS_COUNT_PREFIX + id, 0);
    int brokenCount = pref.getInt(PREF_KEY_LAST_KNOWN_BROKEN_ITEMS_COUNT_PREFIX + id, 0);
    count += brokenCount + NEXT_LOAD_INCREMENT;

    load(id, type, count, false);
  }

  @Override
  public void load(String id, String type, boolean retrieveFromCacheOnly) {
    if (id == null) {
      throw new IllegalArgumentException("Must supply the album ID");
    }

    SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);

    int count = pref.getInt(PREF_KEY_LAST_KNOWN_ITEMS_COUNT_PREFIX + id, 0);
    int brokenCount = pref.getInt(PREF_KEY_LAST_KNOWN_BROKEN_ITEMS_COUNT_PREFIX + id, 0);
    count += brokenCount + NEXT_LOAD_INCREMENT;

    load(id, type, count, retrieveFromCacheOnly);
  }

  /**
   * Both paths use the album ID as the cache key, so a cache-only load reads the list that an
   * earlier network load stored.
   */
  private void load(String id, String type, int count, boolean retrieveFromCacheOnly) {
    if (retrieveFromCacheOnly) {
    	spiceMgr.getFromCache(MessagesList.class, id, cacheExpiry, new MessagesListRequestListener(id, type));
    } else {
      GetGroupHistoryRequest req = new GetGroupHistoryRequest(id, 0, count);
      // Requests the first count messages, starting at offset 0.
      CachedSpiceRequest<MessagesList> cachedRequest = new CachedSpiceRequest<MessagesList>(req, id, -1L);
      cachedRequest.setAcceptingDirtyCache(true);
      spiceMgr.execute(cachedRequest, new MessagesListRequestListener(id, type));
    }
  }

  @Override
  public void delete(StringSet itemIds) {
    if (itemIds == null || itemIds.size() == 0) {
      throw new IllegalArgumentException("Must supply the IDs of the items");
    }

    DeleteMessagesRequest req = new DeleteMessagesRequest(itemIds);
    // Not aggregatable means this delete is never merged with another request.
    req.setAggregatable(false);
  	// Results come back through delReqListener.
  	apiSpiceMgr.execute(req, CACHE_KEY_DELETE_ITEMS, -1L, delReqListener);
  }

  @Override
  public void updateReadStatus(String itemId, boolean status) {
    if (itemId == null) {
      throw new IllegalArgumentException("Must supply the ID of the item");
    }

    StringSet ids = new StringSet();
    ids.add(itemId);

    UpdateReadStatusRequest req = new UpdateReadStatusRequest(ids, status);
    // Single-item read-status requests are keyed by the item ID.
    apiSpiceMgr.execute(req, CACHE_KEY_UPDATE_READ_STATUS_PREFIX + itemId, -1L, new UpdateStatusRequestListener(itemId, status));
  }

  @Override
  public void updateReadStatus(Set<String> itemIds, boolean status) {
    if (itemIds == null || itemIds.size() == 0) {
      throw new IllegalArgumentException("Must supply at least one ID");
    }

    UpdateReadStatusRequest req = new UpdateReadStatusRequest(itemIds, status);
    // Every set-based read-status request uses the bare prefix as its cache key, so they all share
    // one key.
    apiSpiceMgr.execute(req, CACHE_KEY_UPDATE_READ_STATUS_PREFIX, -1L, new UpdateStatusRequestListener(itemIds, status));
  }

  /**
   * Failures are only printed, and the listeners are not told about them.
   */
  private PendingRequestListener<StringSet> delReqListener = new PendingRequestListener<StringSet>() {
    @Override
    public void onRequestFailure(SpiceException ex) {
      if (ex != null) {
        ex.printStackTrace();
      }
    }

    @Override
    public void onRequestSuccess(StringSet ids) {
      notifyItemsDeleted(ids);
    }

    @Override
    public void onRequestNotFound() {
      // When start() finds no pending delete, the listeners get a null ID set.
      notifyItemsDeleted(null);
    }
  };

  private class UpdateStatusRequestListener implements RequestListener<StringSet> {

    private String itemId;
    private boolean desiredStatus;

    public UpdateStatusRequestListener(String id, boolean desiredStatus) {
      this.itemId = id;
      this.desiredStatus = desiredStatus;
    }

    /**
     * The IDs are not stored, so itemId stays null. That makes onRequestSuccess take the set path
     * and report the IDs that came back.
     */
    public UpdateStatusRequestListener(Set<String> ids, boolean desiredStatus) {
      this.desiredStatus = desiredStatus;
    }

    @Override
    public void onRequestFailure(SpiceException ex) {
      if (ex != null) {
        ex.printStackTrace();
      }
    }

    @Override
    public void onRequestSuccess(StringSet updatedItemIds) {
      // Listeners are told only when the returned set is not empty. The single-item path reports
      // the requested ID, and the set path reports the returned IDs.
      if (itemId != null) {
        if (updatedItemIds.size() > 0) {
          notifyItemReadStatusUpdated(itemId, desiredStatus);
        }
      } else {
        if (updatedItemIds.size() > 0) {
          notifyItemsReadStatusUpdated(updatedItemIds, desiredStatus);
        }
      }
    }
  }

  private class MessagesListRequestListener implements RequestListener<MessagesList> {

    private String id;
    private String itemType;

    public MessagesListRequestListener(String id, String type) {
      this.id = id;
      itemType = type;
    }

    @Override
    public void onRequestFailure(SpiceException ex) {
      if (ex != null) {
        ex.printStackTrace();
      }
      notifySharedAlbumFailedToLoad(id, ex);
    }

    @Override
    public void onRequestSuccess(MessagesList messages) {
      // A null list means nothing was found for the cache-only lookup.
      if (messages == null) {
        notifySharedAlbumNotInCache(id);
        return;
      }

      SharedAlbum album;
      int brokenCount = 0;
      int filteredCount = 0;
      if (messages.size() > 0) {
        album = new SharedAlbum(messages.size());
        // Assumes a current session exists when a non-empty list arrives.
        String currentUserId = Session.getCurrent().getUserId();

        for(Message msg: messages) {
          if (msg.isCompleted()) {
          	SharedAlbumItem item = SharedAlbumItem.from(msg);
			    	if (item != null) {
                // Items the current user sent are always treated as read.
                if (StringUtils.equals(item.senderId, currentUserId)) {
                  item.read = true;
                }
                // The type match ignores case. Valid items of another type are counted as
                // filtered, not broken.
                if (StringUtils.equalsIgnoreCase(item.type, itemType)) {
			            album.add(item);
			          } else {
			            filteredCount++;
			          }
		    		} else {
              // Messages that are not completed, or that yield no item, count as broken.
              brokenCount++;
            }
          } else {
            brokenCount++;
          }
        }
      } else {
        album = new SharedAlbum(0);
      }

      SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      // Stores the kept count and the broken count, but not the filtered count, for the next
      // request size. For example, 100 messages with 90 kept, 5 filtered and 5 broken store 90 and
      // 5, so the next request asks for 90 + 5 + 1024 = 1119.
      pref.edit()
        .putInt(PREF_KEY_LAST_KNOWN_ITEMS_COUNT_PREFIX + id, album.size())
        .putInt(PREF_KEY_LAST_KNOWN_BROKEN_ITEMS_COUNT_PREFIX + id, brokenCount)
        .commit();

      album.setId(id);
      notifySharedAlbumLoaded(album);

      // Filtered items are not part of this sum. The branch decides only which message is logged.
      if (messages.getGrandTotal() > (album.size() + brokenCount)) {
        TokKnoxLog.i(TAG, "Album with ID %s has a total count of %d. Fetched %d items, %d filtered and %d broken. More to be loaded.", id, messages.getGrandTotal(), album.size(), filteredCount, brokenCount);
      } else {
        TokKnoxLog.i(TAG, "Album with ID %s finished loading. Total %d items, %d fetched, %d filtered and %d broken.", id, messages.getGrandTotal(), album.size(), filteredCount, brokenCount);
      }
    }
  }
}
