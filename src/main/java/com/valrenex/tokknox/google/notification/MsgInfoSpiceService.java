/*
 * Runs the message-info requests issued by BroadcastService on top of OkHttpApiService, and
 * overrides cache creation so that it returns the manager built by the parent's no-caching helper.
 */
package com.valrenex.tokknox.google.notification;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;

/**
 * This class provides the spice service for message info services.
 */
public class MsgInfoSpiceService
    extends OkHttpApiService {

    @Override
    public CacheManager createCacheManager(final Application application)
        throws CacheCreationException {
        return createCacheManagerWithoutCachingSupport();
    }

}
