/*
 * Configures the RoboSpice service for alerts. It allows up to four request threads and builds a
 * cache manager whose JSON persisters store data in an "alerts" subdirectory of a cache directory
 * chosen from the current session's user and org ids. When no such directory is found, it uses a
 * manager without caching support, but the same persisters are still added.
 */
package com.valrenex.firsttouch.alerts.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.firsttouch.alerts.model.Alert;
import com.valrenex.firsttouch.alerts.model.AlertsList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

public class AlertsApiService extends OkHttpApiService {

	@Override
	public int getMaximumThreadCount() {
		return 4;
	}

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {

		Session session = Session.getCurrent();
		// Without a current session, both ids are null and are passed on as null to
		// getInternalUserOrgCacheDirectory.
		String userId = session != null ? session.getUserId() : null;
		String orgId = session != null ? session.getOrgId() : null;
		File internalUserCache = getInternalUserOrgCacheDirectory(this, userId, orgId);
		File cacheDir = internalUserCache != null ? getSubDirectory(internalUserCache, "alerts") : null;
		// cacheDir is null on the fallback path, so the persisters below are built with a null
		// directory.
		CacheManager cacheManager = cacheDir != null ? new CacheManager() : createCacheManagerWithoutCachingSupport();

		// One JSON persister is registered per stored result type, all sharing cacheDir.
		cacheManager.addPersister(new JsonObjectPersister<>(application, AlertGroupsInfo.class, cacheDir));
		cacheManager.addPersister(new JsonObjectPersister<>(application, AlertsList.class, cacheDir));
		cacheManager.addPersister(new JsonObjectPersister<>(application, Group.class, cacheDir));
		cacheManager.addPersister(new JsonObjectPersister<>(application, Alert.class, cacheDir));
		cacheManager.addPersister(new JsonObjectPersister<>(application, StringSet.class, cacheDir));

		return cacheManager;
	}
}
