/*
 * Supplies the RoboSpice cache manager for document requests, persisting DriveContent results as
 * JSON in a docs subdirectory of the cache directory for the current session's user and
 * organization.
 */
package com.valrenex.tokknox.document.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.drive.model.DriveContent;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

public class DocsDriveService extends OkHttpApiService {

    /**
     * With no session, user and org ids stay null. If no root or docs directory is obtained, a
     * manager without caching support is used. The JSON persister is added in both cases, with a
     * directory that may be null.
     */
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        String userId = null;
        String orgId = null;
        Session s = Session.getCurrent();
        if(s != null) {
            userId = s.getUserId();
            orgId = s.getOrgId();
        }
        File rootDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        File docDir = null;
        if(rootDir != null) {
            docDir = getSubDirectory(rootDir, "docs");
        }

        CacheManager cacheMgr;
        if(docDir != null) {
            cacheMgr = new CacheManager();
        } else {
            cacheMgr = createCacheManagerWithoutCachingSupport();
        }
        cacheMgr.addPersister(new JsonObjectPersister<DriveContent>(application,
                                                                    DriveContent.class,
                                                                    docDir));

        return cacheMgr;
    }
}
