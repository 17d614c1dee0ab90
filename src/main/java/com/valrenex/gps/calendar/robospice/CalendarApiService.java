/*
 * Extends the library's calendar RoboSpice service so that its cache manager can also store stats
 * Template objects as JSON. It adds this persister on top of the cache manager the superclass
 * builds, in a "templates" subdirectory of a cache directory chosen from the current session's
 * user and organisation.
 */
package com.valrenex.gps.calendar.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.gps.calendar.model.stats.Template;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;

public class CalendarApiService extends com.valrenex.tokknox.calendar.robospice.CalendarApiService {
    private static final String TAG = "CalendarApiService";

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // Starts from the library's cache manager so that its existing persisters are kept.
        CacheManager cm = super.createCacheManager(application);
        Session current = Session.getCurrent();
        // With no current session, both the user id and the org id passed on are null.
        String userId = (current != null) ? current.getUserId() : null;
        String orgId = (current != null) ? current.getOrgId() : null;

        File intCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        File tplCacheDir = (intCacheDir != null) ? getSubDirectory(intCacheDir, "templates") : null;
        // If neither directory can be obtained, the error is logged and the manager is returned
        // without a Template persister.
        if (tplCacheDir == null)
            TokKnoxLog.e(TAG, "Cannot access templates cache directory!");
        else
            cm.addPersister(new JsonObjectPersister<>(application, Template.class, tplCacheDir));
        return cm;
    }
}
