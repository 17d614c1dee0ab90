/*
 * Builds the RoboSpice cache for messaging requests in directories resolved from the current
 * session's user and organisation ids. Message lists and single messages go into an internal
 * messages directory. String sets, strings and ApiResponse objects go into the API response cache
 * directory. Attachment lists go into an attachments directory under external storage.
 */
package com.valrenex.tokknox.messaging.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.model.MessagesList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

public class MessagingApiService extends OkHttpApiService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        // With no current session both ids are null and are still passed to the directory helpers.
        String userId = session != null ? session.getUserId() : null;
        String orgId = session != null ? session.getOrgId() : null;

        File messagesDir = null;
        File intDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        if (intDir != null) {
            messagesDir = getSubDirectory(intDir, "messages");
        }

        File apiCachesDir = getApiResponseCacheDirectory(this, userId, orgId);
        File attachmentsDir = null;
        File extDir = getExternalUserOrgCacheDirectory(this, userId, orgId);
        if (extDir != null) {
            attachmentsDir = getSubDirectory(extDir, "attachments");
        }

        CacheManager cacheManager;

        // If any of the three directories cannot be resolved, the manager from
        // createCacheManagerWithoutCachingSupport replaces a plain CacheManager; the persisters
        // below are added in both cases, so a null directory can reach them.
        if (messagesDir == null || apiCachesDir == null || attachmentsDir == null) {
            // storage not available now
            cacheManager = createCacheManagerWithoutCachingSupport();
        } else {
            cacheManager = new CacheManager();
        }

        // One persister per result class, so a request's result class decides which directory its
        // cache entry lands in.
        cacheManager.addPersister(new JsonObjectPersister<>(application, MessagesList.class, messagesDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, Message.class, messagesDir));
        cacheManager.addPersister(new JsonObjectPersister<StringSet>(application, StringSet.class, apiCachesDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, String.class, apiCachesDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, ApiResponse.class, apiCachesDir));
        cacheManager.addPersister(new JsonObjectPersister<>(application, AttachmentsList.class, attachmentsDir));

        return cacheManager;
    }
}
