/*
 * RoboSpice service for local tasks: it persists results as JSON files in the temporary files
 * directory and treats the network as always available. If that directory cannot be obtained, it
 * falls back to a cache that stores nothing.
 */
package com.valrenex.tokknox.robospice;

import android.app.Application;
import android.content.Context;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersisterFactory;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.File;

public class LocalTaskService extends SpiceService {
    private static final String TAG = "LocalTaskService";

    @Override
    public CacheManager createCacheManager(final Application application) throws CacheCreationException {
        final CacheManager cacheManager;

        final File tempFileDir = CacheDirectoryUtils.getTemporaryFilesDirectory(this);

        if (tempFileDir != null) {
            cacheManager = new CacheManager();
            cacheManager.addPersister(new JsonObjectPersisterFactory(application, tempFileDir));
        } else {
            TokKnoxLog.w(TAG, "Temporary files diretcory not accessible. Go ahead without caching support.");
            // Saving returns the data without storing it, so requests still deliver their results
            // while no cache is kept.
            cacheManager = new CacheManager() {
                @Override
                public <T> T saveDataToCacheAndReturnData(final T data, final Object requestCacheKey) throws CacheSavingException, CacheCreationException {
                    return data;
                }
            };
        }

        return cacheManager;
    }

    @Override
    protected NetworkStateChecker getNetworkStateChecker() {
        // The checker asks for no permissions and always reports a network, so RoboSpice never
        // holds back or fails a request for lack of connectivity.
        return new NetworkStateChecker() {
            @Override
            public void checkPermissions(final Context context) {/* do nothing */
            }

            @Override
            public boolean isNetworkAvailable(final Context context) {
                return true;
            }
        };
    }
}
