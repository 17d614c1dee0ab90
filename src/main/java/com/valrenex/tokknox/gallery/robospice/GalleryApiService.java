/*
 * Builds the RoboSpice cache manager for gallery requests, placing it in cache directories tied to
 * the current session's user and organisation. Stored message lists go to a "gallery" subfolder of
 * the internal per-user, per-org cache directory. Stored ID sets go to the API response cache
 * directory.
 */
package com.valrenex.tokknox.gallery.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

public class GalleryApiService extends OkHttpApiService {

  @Override
  public CacheManager createCacheManager(final Application application) throws CacheCreationException {
    // With no current session, both IDs are null and are passed on as null to the directory
    // helpers.
    final Session current = Session.getCurrent();
    final String userId = current != null ? current.getUserId() : null;
    final String orgId = current != null ? current.getOrgId() : null;

    File apiCache = getApiResponseCacheDirectory(this, userId, orgId);
    File internalOrgUserCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
    // A gallery cache exists only when the per-user, per-org internal directory could be resolved.
    File galleryCache = internalOrgUserCacheDir != null ? getSubDirectory(internalOrgUserCacheDir, "gallery") : null;

    CacheManager cacheManager;
    // A real cache manager is created only when both directories exist. Otherwise the inherited
    // manager without caching support is used instead.
    if (apiCache != null && galleryCache != null) {
      cacheManager = new CacheManager();
    } else {
      // API cache and/or gallery cache is not available!
      cacheManager = createCacheManagerWithoutCachingSupport();
    }

    // The two persisters are added in both branches, so a persister may receive a null directory
    // when a directory was not available.
    cacheManager.addPersister(new JsonObjectPersister<MessagesList>(application, MessagesList.class, galleryCache));
    // StringSet results are the results of the delete and read-status requests, and they are
    // stored in the API response cache.
    cacheManager.addPersister(new JsonObjectPersister<StringSet>(application, StringSet.class, apiCache));

    return cacheManager;
  }
}
