/*
 * Configures the RoboSpice cache for calendar requests, placing each persisted type in a directory
 * tied to the current session's user and organisation. createCacheManager reads the session and
 * resolves a shared API-response directory and a per-user/org directory with calendars and events
 * subfolders. It then registers JSON persisters for calendar lists, event lists, single events and
 * generic API responses.
 */
package com.valrenex.tokknox.calendar.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.EventImpl;
import com.valrenex.tokknox.calendar.robospice.model.EventsList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringList;

import java.io.File;

public class CalendarApiService extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // With no current session, both ids are null and are passed on as such to the directory
        // helpers.
        Session session = Session.getCurrent();
        String userId = session == null ? null : session.getUserId();
        String orgId = session == null ? null : session.getOrgId();

        File apiResponseDir = getApiResponseCacheDirectory(this, userId, orgId);
        File userOrgCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        File calendarsDir = null;
        File eventsDir = null;

        // The subdirectories are only resolved when the per-user/org directory exists; otherwise
        // both stay null.
        if (userOrgCacheDir != null) {
            // Calendars and events
            calendarsDir = getSubDirectory(userOrgCacheDir, "calendars");
            eventsDir = getSubDirectory(userOrgCacheDir, "events");
        }

        CacheManager cacheMgr;

        // A normal cache manager is used when at least one directory resolved. Only when all three
        // are null does it fall back to the manager without caching support.
        if (eventsDir != null || calendarsDir != null || apiResponseDir != null) {
            cacheMgr = new CacheManager();
        } else {
            cacheMgr = this.createCacheManagerWithoutCachingSupport();
        }

        // Persisters are added in both branches. EventsList entries share calendarsDir with
        // CalendarsList, single EventImpl entries go to eventsDir, and the generic types go to the
        // API-response directory.
        cacheMgr.addPersister(new JsonObjectPersister<CalendarsList>(application, CalendarsList.class,
            calendarsDir));
        cacheMgr.addPersister(new JsonObjectPersister<EventsList>(application, EventsList.class, calendarsDir));
        cacheMgr.addPersister(new JsonObjectPersister<EventImpl>(application, EventImpl.class, eventsDir));
        cacheMgr.addPersister(new JsonObjectPersister<ApiResponse>(application, ApiResponse.class, apiResponseDir));
        cacheMgr.addPersister(new JsonObjectPersister<StringList>(application, StringList.class, apiResponseDir));
        cacheMgr.addPersister(new JsonObjectPersister<String>(application, String.class, apiResponseDir));

        return cacheMgr;
    }

}
