/*
 * Builds the RoboSpice cache manager for user, group and organization data, with directories
 * scoped to the current session's user and organization. If any needed directory cannot be
 * resolved, it uses a manager without caching support instead. The same JSON persisters are
 * registered in both cases.
 */
package com.valrenex.tokknox.users.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersisterFactory;
import com.valrenex.tokknox.users.model.Group;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.OrganizationList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.model.UsersList;

import java.io.File;

public class UserApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        File apiResponseCacheDir = null;
        File userCacheDir = null;
        File groupCacheDir = null;
        File orgCacheDir = null;
        // There may be no current session; the directory helpers then receive a null account and a
        // null organization id.
        Session session = Session.getCurrent();
        String account = session != null ? session.getUserId() : null;
        String orgId = session != null ? session.getOrgId() : null;

        apiResponseCacheDir = getApiResponseCacheDirectory(this, account, orgId);

        File intCacheDir = getInternalUserOrgCacheDirectory(this, account, orgId);
        if (intCacheDir != null) {
            // The three type-specific directories live under one internal directory for the user
            // and organization; if that directory is null, all three stay null.
            userCacheDir = getSubDirectory(intCacheDir, "users");
            groupCacheDir = getSubDirectory(intCacheDir, "groups");
            orgCacheDir = getSubDirectory(intCacheDir, "orgs");
        }

        CacheManager cacheManager;
        // A single missing directory disables caching for the whole manager, not just for one
        // type.
        if (userCacheDir == null || groupCacheDir == null || orgCacheDir == null || apiResponseCacheDir == null) {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }
        else {
            cacheManager = new CacheManager();
        }

        cacheManager.addPersister(new JsonObjectPersister<>(application, User.class, userCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Group.class, groupCacheDir));
        // List types share the directory of their element type; for example, UsersList is stored
        // beside User.
        cacheManager.addPersister(new JsonObjectPersister<>(application, UsersList.class, userCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, GroupsList.class, groupCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Organization.class, orgCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, OrganizationList.class, orgCacheDir));
        // The factory is added after the type-specific persisters, and RoboSpice's CacheManager
        // checks persisters in insertion order, so the factory only serves classes none of them
        // handle.
        cacheManager.addPersister(new JsonObjectPersisterFactory(application, apiResponseCacheDir));

        return cacheManager;
    }
}
