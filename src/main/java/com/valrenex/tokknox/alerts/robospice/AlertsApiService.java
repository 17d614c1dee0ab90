/*
 * Builds the RoboSpice CacheManager for alerts requests, keyed to the current session's user and
 * organisation. Alert and AlertsList objects are stored as JSON in an "alerts" subdirectory of the
 * internal per-user cache, while StringSet and Message go to the API response cache. When either
 * directory is missing, the manager comes from createCacheManagerWithoutCachingSupport instead.
 * The same four persisters are registered in both cases.
 */
package com.valrenex.tokknox.alerts.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.alerts.model.Alert;
import com.valrenex.tokknox.alerts.model.AlertsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

public class AlertsApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(final Application application) throws CacheCreationException {
        // Get the user ID and organisation ID for the current session.
        String uid = null;
        String oid = null;
        // With no current session both IDs stay null and are passed to the directory helpers as
        // they are.
        Session session = Session.getCurrent();
        if (null != session) {
            uid = session.getUserId();
            oid = session.getOrgId();
        }

        // Get the directory where the cached API responses are stored.
        File cacheDir = getApiResponseCacheDirectory(this, uid, oid);

        // Get any private directories.
        File alertsCacheDir = null;
        // alertsCacheDir stays null when the per-user internal cache directory cannot be resolved.
        File dir = getInternalUserOrgCacheDirectory(this, uid, oid);
        if (null != dir) {
            alertsCacheDir = getSubDirectory(dir, "alerts");
        }

        CacheManager cacheManager;
        // A plain CacheManager is only used when both the response cache and the alerts directory
        // exist.
        if (null != cacheDir && null != alertsCacheDir) {
            cacheManager = new CacheManager();
        } else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        // Alerts go to the private alerts directory, other data to the API response cache.
        cacheManager.addPersister(new JsonObjectPersister<>(application, Alert.class, alertsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, AlertsList.class, alertsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, StringSet.class, cacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Message.class, cacheDir));

        return cacheManager;
    }
}
