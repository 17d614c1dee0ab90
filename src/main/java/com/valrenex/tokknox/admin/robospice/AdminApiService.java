/*
 * RoboSpice service for the admin API. On creation it takes its server base URL from resources. It
 * also builds a cache manager whose JSON persisters store users, groups and organizations in
 * directories scoped to the current session's user and org. If any of those directories is
 * missing, it starts from the manager returned by createCacheManagerWithoutCachingSupport instead,
 * but still registers the same persisters.
 */
package com.valrenex.tokknox.admin.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.R;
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

public class AdminApiService extends OkHttpApiService {

    @Override
    public void onCreate() {
        super.onCreate();

        // The base URL is read from the appconfig_admin_server_base_url string resource each time
        // the service is created.
        setServerBaseUrl(getApplicationContext().getString(R.string.appconfig_admin_server_base_url));
    }

    @Override
    public CacheManager createCacheManager(Application application)
            throws CacheCreationException {

        CacheManager cacheManager = null;

        String userId = null;
        String orgId = null;

        // User and org ids come from the current Session; with no session both stay null and are
        // passed on as null to the directory lookups.
        Session session = Session.getCurrent();
        if (session != null) {
            userId = session.getUserId();
        }
        if (session != null) {
            orgId = session.getOrgId();
        }

        File usersCacheDir = null;
        File groupsCacheDir = null;
        File orgsCacheDir = null;

        // API responses get their own directory, apart from the internal per-user, per-org
        // directory that holds the users, groups and orgs subdirectories.
        File apiRespCacheDir = getApiResponseCacheDirectory(this, userId, orgId);
        File userOrgCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);

        if (userOrgCacheDir != null) {
            usersCacheDir = getSubDirectory(userOrgCacheDir, "users");
            groupsCacheDir = getSubDirectory(userOrgCacheDir, "groups");
            orgsCacheDir = getSubDirectory(userOrgCacheDir, "orgs");
        }       

        // Full caching needs all four directories; if the user-org directory is null, none of its
        // subdirectories is looked up and the else branch is taken.
        if (usersCacheDir != null && groupsCacheDir != null && orgsCacheDir != null
                && apiRespCacheDir != null) {
            cacheManager = new CacheManager();
        } else {
            cacheManager = createCacheManagerWithoutCachingSupport();
        }

        // Single items and their list types share a directory: User and UsersList under users,
        // Group and GroupsList under groups, Organization and OrganizationList under orgs.
        cacheManager.addPersister(new JsonObjectPersister<User>(application, User.class,
                usersCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<Group>(application, Group.class,
                groupsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<UsersList>(application,
                UsersList.class, usersCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<GroupsList>(application,
                GroupsList.class, groupsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<Organization>(application,
                Organization.class, orgsCacheDir));
        cacheManager.addPersister(new JsonObjectPersister<OrganizationList>(application,
                OrganizationList.class, orgsCacheDir));
        
        // The factory is added last; RoboSpice's CacheManager uses the first registered persister
        // that handles a class, so the typed persisters above win and the factory covers other
        // response types in apiRespCacheDir.
        cacheManager.addPersister(new JsonObjectPersisterFactory(application, apiRespCacheDir));

        return cacheManager;
    }

}
