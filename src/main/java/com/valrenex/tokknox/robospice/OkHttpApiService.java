/*
 * Provides a Spice service base that gives every TokKnox API request the server base URL and a
 * user agent, and runs requests on the OkHttp client from HttpClientFactory. onCreate reads the
 * base URL from a string resource. addRequest copies that URL and a freshly generated user agent
 * onto each TokKnoxApiRequest before queueing it. Static helpers build a per-user, per-org cache
 * directory tree (internal or external root, then org, then "api") and return null at any level
 * that cannot be created. A no-op cache manager is also available.
 */
package com.valrenex.tokknox.robospice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.octo.android.robospice.okhttp.OkHttpSpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.network.HttpClientFactory;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.UserAgentGenerator;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.Set;

/**
 * Base API service for all TokKnox apis which use Spice. All API sevice must derive from this class
 * in order to share the same OkHttpClient instance.
 */
public abstract class OkHttpApiService extends OkHttpSpiceService {
    private static final String TAG = "OkHttpApiService";
    /**
     * Holds the base URL read in onCreate; addRequest reads it, so a subclass that calls
     * setServerBaseUrl after super.onCreate() changes the URL for all later requests.
     */
    private String serverBaseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        setServerBaseUrl(getApplicationContext().getString(R.string.appconfig_server_base_url));
    }

    @Override
    protected OkHttpClient createOkHttpClient() {
        return HttpClientFactory.get();
    }

    /**
     * Passes the server base URL and the user agent to TokKnox API requests.
     */
    @Override
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        // Only TokKnoxApiRequest subclasses get the URL and user agent; other Spice requests pass
        // to the superclass unchanged.
        if (request.getSpiceRequest() instanceof TokKnoxApiRequest<?>) {
            final TokKnoxApiRequest<?> apiReq = (TokKnoxApiRequest<?>) request.getSpiceRequest();
            apiReq.setServerBaseUrl(serverBaseUrl);
            // The user agent is regenerated for every request rather than cached on the service.
            apiReq.setUserAgent(UserAgentGenerator.generate(this));
        }
        // Must come after the setters so the request already carries its URL and agent when the
        // superclass queues it.
        super.addRequest(request, listRequestListener);
    }

    /**
     * Sets the server base URL.
     */
    protected void setServerBaseUrl(@NonNull String url) {
        serverBaseUrl = url;
    }

    /**
     *  Creates a cache manager which does not cache anything.
     */
    protected static CacheManager createCacheManagerWithoutCachingSupport() {
        // Only the save method is overridden, and it returns the data unchanged without storing
        // it, so listeners still receive the result but nothing is persisted.
        return new CacheManager() {
            @Override
            public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException, CacheCreationException {
                return data;
            }
        };
    }

    /**
     * Returns the internal cache directory for the org under the user internal cache root directory.
     */
    @Nullable
    protected static File getInternalUserOrgCacheDirectory(Context context, String userUuid, String orgId) {
        // A null user cache root disables caching; callers must handle the null return.
        File intUserCacheDir = CacheDirectoryUtils.getInternalSpiceUserCacheDirectory(context, userUuid);
        if (intUserCacheDir == null) {
            TokKnoxLog.w(TAG, "Internal spcie user cache directory unavailable. Proceed without caching capability.");
            return null;
        }
        File intOrgDir;
        // With no org, every org-less session of this user shares one "unknown-org" folder.
        if (orgId == null) {
            TokKnoxLog.w(TAG, "Current user has not signed in to any org. Using default org directory.");
            intOrgDir = new File(intUserCacheDir, "unknown-org");
        } else {
            intOrgDir = new File(intUserCacheDir, orgId);
        }

        // mkdirs() returns false both on failure and when the directory already exists, so
        // isDirectory() tells the two apart; an existing plain file at that path also yields null.
        if (!intOrgDir.mkdirs() && !intOrgDir.isDirectory()) {
            TokKnoxLog.w(TAG, "Internal org cache directory %s unavailable!", intOrgDir.getAbsolutePath());
            intOrgDir = null;
        }

        return intOrgDir;
    }

    /**
     * Returns the external cache directory for the org under the user external cache root directory.
     */
    @Nullable
    protected static File getExternalUserOrgCacheDirectory(Context context, String userUuid, String orgId) {
        // Same steps as the internal variant, but rooted at the external user cache directory.
        File extUserCacheDir = CacheDirectoryUtils.getExternalSpiceUserCacheDirectory(context, userUuid);
        if (extUserCacheDir == null) {
            TokKnoxLog.w(TAG, "External user cache directory unavailable. Proceed without caching capability.");
            return null;
        }
        File extOrgDir;
        if (orgId == null) {
            TokKnoxLog.w(TAG, "Current user has not signed in to any org. Using default org directory.");
            extOrgDir = new File(extUserCacheDir, "unknown-org");
        } else {
            extOrgDir = new File(extUserCacheDir, orgId);
        }

        if (!extOrgDir.mkdirs() && !extOrgDir.isDirectory()) {
            TokKnoxLog.w(TAG, "External org cache directory %s unavailable!", extOrgDir.getAbsolutePath());
            extOrgDir = null;
        }

        return extOrgDir;
    }

    /**
     * Returns the specified cache directory.
     */
    @Nullable
    protected static File getSubDirectory(File parent, String subDirName) {
        // For example, parent ".../org1" and name "api" give ".../org1/api", created if missing.
        File subDir = new File(parent, subDirName);
        if (!subDir.mkdirs() && !subDir.isDirectory()) {
            TokKnoxLog.w(TAG, "%s cache directory at %s unavailable!", subDirName, subDir.getAbsolutePath());
            subDir = null;
        }
        return subDir;
    }

    /**
     * Returns the API response cache directory under the internal org cache directory.
     */
    @Nullable
    protected static File getApiResponseCacheDirectory(Context context, String userUuid, String orgId) {
        // A null result at the user or org level stops the chain here, so the "api" folder is
        // never attempted.
        File intUserCacheDir = getInternalUserOrgCacheDirectory(context, userUuid, orgId);
        if (intUserCacheDir == null) {
            return null;
        }
        return getSubDirectory(intUserCacheDir, "api");
    }
}
