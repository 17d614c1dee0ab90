/*
 * Supplies the RoboSpice service that runs attachment requests. Its cache manager starts from the
 * base service's manager without caching support and gains one JSON object persister rooted in the
 * temporary files directory.
 */
package com.valrenex.tokknox.storage.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersisterFactory;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

/**
 * {@link AttachmentsService} services {@link DownloadAttachmentRequest} via the {@link AttachmentsSpiceManager}.
 * 
 */
public class AttachmentsService extends OkHttpApiService {

	/**
	 * The directory is resolved from this service instance, while the persister factory itself
	 * receives the application.
	 */
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = createCacheManagerWithoutCachingSupport();

		// Persist JSON objects in the temporary files directory
		cacheManager.addPersister(new JsonObjectPersisterFactory(application, CacheDirectoryUtils
				.getTemporaryFilesDirectory(this)));

		return cacheManager;
	}
}
