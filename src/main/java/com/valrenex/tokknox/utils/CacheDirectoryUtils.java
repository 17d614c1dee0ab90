package com.valrenex.tokknox.utils;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Creates and locates the app's cache, temporary, import and attachment directories. Methods
 * return null instead of throwing when a directory cannot be made.
 */
public class CacheDirectoryUtils {

	/**
	 * The directory for the RoboSpice cache.
	 */
	private static final String SPICE_CACHE_DIR = "robospice-cache";

	/**
	 * Log tag.
	 */
	private static final String TAG = LogScope.CACHE;

	/**
	 * Places a ".noMedia" marker in the cache directory. Failures are only logged and never passed
	 * on to the caller.
	 */
	private static void createNoMediaFile(File cacheDir) {
		File noMedia = new File(cacheDir, ".noMedia");
		try {
			if (noMedia.createNewFile()) {
				TokKnoxLog.i(TAG, "Created .noMedia file at %s", noMedia.getAbsolutePath());
			} else if (noMedia.isFile()) {
				TokKnoxLog.d(TAG, ".noMedia file already exists at %s", noMedia.getAbsolutePath());
			} else {
				TokKnoxLog.w(TAG, "Failed to create .noMedia file at %s", noMedia.getAbsolutePath());
			}
		} catch (IOException e) {
			e.printStackTrace();
			TokKnoxLog.w(TAG, "Failed to create .noMedia file at %s", noMedia.getAbsolutePath());
		}
	}

	/**
	 * Creates, if necessary, and returns the directory in the app's internal storage in which
	 * files for the specified user are stored.
	 * 
	 * @param context The context.
	 * @param userId The user ID of the user for whom to use the cache. If null, an "anonymous" directory
	 *   is returned.
	 * 
	 * @return The directory for the user, or null if it could not be created.
	 */
	@Nullable
	public static File getInternalSpiceUserCacheDirectory(@NonNull Context context, String userId) {
		final File cacheDir = context.getCacheDir();
		final File spiceCacheDir = new File(cacheDir, SPICE_CACHE_DIR);
		File userCacheDir;
		// mkdirs returns false when the directory already exists, so isDirectory is needed to tell
		// that case apart from a real failure. The same pattern is used throughout this class.
		if (spiceCacheDir.mkdirs() || spiceCacheDir.isDirectory()) {
			createNoMediaFile(spiceCacheDir);
			// A null ID maps to the fixed "anonymous" directory. A user whose ID is literally
			// "anonymous" would share that directory.
			if (userId == null) {
				// Anonymous user
				userCacheDir = new File(spiceCacheDir, "anonymous");
			} else {
				// Keep user-specific cache
				userCacheDir = new File(spiceCacheDir, userId);
			}
			if (!(userCacheDir.mkdirs() || userCacheDir.isDirectory())) {
				TokKnoxLog.e(TAG, "Failed to create spice user cache directory at %s!", userCacheDir.getAbsolutePath());
				userCacheDir = null;
			}
		} else {
			TokKnoxLog.e(TAG, "Failed to create spice cache directory at %s!", spiceCacheDir.getAbsolutePath());
			userCacheDir = null;
		}
		return userCacheDir;
	}

	/**
	 * Creates, if necessary, and returns the spice cache directory in the app's external storage
	 * in which files for the specified user are stored.
	 * 
	 * @param context The context.
	 * @param userId The user ID of the user for who to use the cache. If null, an "anonymous" directory
	 *   is returned.
	 * 
	 * @return The directory, or null if it could not be created.
	 */
	@Nullable
	public static File getExternalSpiceUserCacheDirectory(@NonNull Context context, String userId) {
		// External storage may be unmounted, in which case this is null and the method returns
		// null rather than falling back to internal storage.
		final File externalCacheDir = context.getExternalCacheDir();
		File userCacheDir;
		if (externalCacheDir != null) {
			final File spiceCacheDir = new File(externalCacheDir, SPICE_CACHE_DIR);
			if (spiceCacheDir.mkdirs() || spiceCacheDir.isDirectory()) {
				createNoMediaFile(spiceCacheDir);
				if (userId == null) {
					// Anonymous user
					userCacheDir = new File(spiceCacheDir, "anonymous");
				} else {
					// Keep user-specific cache
					userCacheDir = new File(spiceCacheDir, userId);
				}
				// Unlike the internal variant, this failure is not logged.
				if (!(userCacheDir.mkdirs() || userCacheDir.isDirectory())) {
					userCacheDir = null;
				}
			} else {
				userCacheDir = null;
			}
		} else {
			userCacheDir = null;
		}
		return userCacheDir;
	}

	/**
	 * Gets the directory for attachment files.
	 * 
	 * @param context The application context
	 * @param mediaType One of the {@link Environment#DIRECTORY_DCIM Environment.DIRECTORY_*}
	 *   values describing the kind of files to create.
	 * 
	 * @return The attachments directory, or null if it is not accessible.
	 */
	@Nullable
	public static File getAttachmentsDirectory(@NonNull Context context, @NonNull String mediaType) {
		File directory;
		// The directory is in public shared storage, so it needs external storage to be available
		// and writable.
		File mediaTypeDirectory = Environment.getExternalStoragePublicDirectory(mediaType);
		if (mediaTypeDirectory.mkdirs() || mediaTypeDirectory.isDirectory()) {
			// Put all attachments into a directory named after the app
			directory = new File(mediaTypeDirectory, context.getString(R.string.appconfig_app_name));
			if (!(directory.mkdirs() || directory.isDirectory())) {
				TokKnoxLog.e(TAG, "Failed to create subdirectory at %s", directory.getAbsolutePath());
				directory = null;
			}
		} else {
			TokKnoxLog.e(TAG, "External storage public directory for type %s is not accessible!", mediaType);
			directory = null;
		}
		return directory;
	}

	/**
	 * Gets the directory for temporary files, creating it if necessary.
	 *
	 * @param context The context from which to retrieve the directory.
	 * 
	 * @return The directory, or null if it could not be created.
	 */
	@Nullable
	public static File getTemporaryFilesDirectory(@NonNull Context context) {
		// Use external storage if available, else internal storage
		File cacheDir = context.getExternalCacheDir();
		// Falls back to internal storage so temporary files still have a home when external
		// storage is missing.
		if (cacheDir == null) {
			TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for temporary files.");
			cacheDir = context.getCacheDir();
		}
		File tempFilesCacheDir = new File(cacheDir, "temporaryFiles");
		if (!(tempFilesCacheDir.mkdirs() || tempFilesCacheDir.isDirectory())) {
			TokKnoxLog.e(TAG, "Failed to create temporary files directory at %s!", tempFilesCacheDir.getAbsolutePath());
			tempFilesCacheDir = null;
		} else {
			createNoMediaFile(tempFilesCacheDir);
		}
		return tempFilesCacheDir;
	}

	/**
	 * Gets the thumbnails cache directory, creating it if necessary.
	 *
	 * @param context The context from which to retrieve the directory.
	 * 
	 * @return The directory, or null if it could not be created.
	 */
	@Nullable
	public static File getThumbnailsCacheDirectory(@NonNull Context context) {
		// Use external storage if available, else internal storage
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for spice cache.");
			cacheDir = context.getCacheDir();
		}
		File thumbnailsCacheDir = new File(cacheDir, "thumbnails");
		if (thumbnailsCacheDir.mkdirs() || thumbnailsCacheDir.isDirectory()) {
			createNoMediaFile(thumbnailsCacheDir);
		} else {
			thumbnailsCacheDir = null;
		}
		return thumbnailsCacheDir;
	}

	/**
	 * Gets the cache directory for files to import, creating it if necessary.
	 * 
	 * @param context The context from which to retrieve the directory.
	 * 
	 * @return The directory, or null if it could not be created.
	 */
	@Nullable
	public static File getImportDirectory(@NonNull Context context) {
		// Use external storage if available, else internal storage
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			TokKnoxLog.w(TAG, "External storage is unavailable. Using internal storage for spice cache.");
			cacheDir = context.getCacheDir();
		}
		File importCacheDir = new File(cacheDir, "imports");
		if (importCacheDir.mkdirs() || importCacheDir.isDirectory()) {
			createNoMediaFile(importCacheDir);
		} else {
			importCacheDir = null;
		}
		return importCacheDir;
	}

	/**
	 * Empties the caches used by the app.
	 * 
	 * @param context A context
	 * 
	 * @return True if the cache was successfully cleared, false if an error occurred.
	 */
	public static boolean clearCache(@NonNull Context context) {
		// The first IOException stops the remaining steps, so later caches may be left uncleaned
		// when false is returned.
		boolean success = true;
		try {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
				File spiceCacheDir = new File(cacheDir, SPICE_CACHE_DIR);
				if (spiceCacheDir.exists() && spiceCacheDir.isDirectory()) {
					FileUtils.cleanDirectory(spiceCacheDir);
				}
			}
			cacheDir = context.getExternalCacheDir();
			if (cacheDir != null) {
				File spiceCacheDir = new File(cacheDir, SPICE_CACHE_DIR);
				if (spiceCacheDir.exists() && spiceCacheDir.isDirectory()) {
					FileUtils.cleanDirectory(spiceCacheDir);
				}
			}
			// These helpers create the directory if it is missing, so clearing a cache can create
			// an empty directory.
			cacheDir = getTemporaryFilesDirectory(context);
			if (cacheDir != null) {
				FileUtils.cleanDirectory(cacheDir);
			}
			cacheDir = getThumbnailsCacheDirectory(context);
			if (cacheDir != null) {
				FileUtils.cleanDirectory(cacheDir);
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

}
