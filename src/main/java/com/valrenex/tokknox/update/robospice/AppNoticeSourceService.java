/*
 * Configures the RoboSpice service used for update-status requests. It chooses a cache that stores
 * AppUpdateStatusResult as JSON in a "notices" subdirectory of the current user and organization's
 * internal cache directory.
 */
package com.valrenex.tokknox.update.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.update.robospice.model.AppUpdateStatusResult;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

public class AppNoticeSourceService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        File cacheDir = null;

        Session session = Session.getCurrent();

        // Without a current session, both ids are null and are passed on as they are;
        // getInternalUserOrgCacheDirectory decides what directory, if any, that gives.
        String userId = (session != null) ? session.getUserId() : null;
        String orgId = (session != null) ? session.getOrgId() : null;
        File userOrgCacheDir = AppNoticeSourceService.this.getInternalUserOrgCacheDirectory(AppNoticeSourceService.this, userId, orgId);

        if (userOrgCacheDir != null) {
            cacheDir = AppNoticeSourceService.this.getSubDirectory(
                    userOrgCacheDir,
                    "notices");
        }

        // A plain CacheManager is created only when a directory was found. Otherwise the base
        // service's no-caching manager is used, and the persister still receives the null
        // directory.
        CacheManager cacheManager = (cacheDir != null) ? (new CacheManager())
                : (AppNoticeSourceService.this.createCacheManagerWithoutCachingSupport());
        cacheManager.addPersister(
                new JsonObjectPersister<AppUpdateStatusResult>(application, AppUpdateStatusResult.class, cacheDir));
        return cacheManager;
    }
}
