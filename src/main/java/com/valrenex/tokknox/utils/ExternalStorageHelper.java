package com.valrenex.tokknox.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.R;

import java.io.File;

/**
 * Builds file paths under public shared storage, inside a folder named after the app.
 */
public class ExternalStorageHelper {

	/**
	 * Gets the {@link File} representing a particular image. If its containing directory
	 * does not exist yet, it is created.
	 * 
	 * @param context The context
	 * @param filename The new file's name.
	 * 
	 * @return The file.
	 */
	public static File getImageFile(@NonNull Context context, @NonNull String filename) {
		return getFile(context,  Environment.DIRECTORY_PICTURES, filename);
	}

	/**
	 * Gets the {@link File} representing a particular video. If its containing directory
	 * does not exist yet, it is created.
	 * 
	 * @param context The context
	 * @param filename The new file's name.
	 * 
	 * @return The file.
	 */
	public static File getVideoFile(@NonNull Context context, @NonNull String filename) {
		return getFile(context, Environment.DIRECTORY_MOVIES, filename);
	}

	/**
	 * Gets the {@link File} representing a particular audio file. If its containing directory
	 * does not exist yet, it is created.
	 * 
	 * @param context The context
	 * @param filename The new file's name.
	 * 
	 * @return The file.
	 */
	public static File getAudioFile(@NonNull Context context, @NonNull String filename) {
		return getFile(context, Environment.DIRECTORY_MUSIC, filename);
	}

	/**
	 * Gets a {@link File} in a publicly-accessible documents (or downloads, before KitKat)
	 * directory. If its containing directory does not exist yet, it is created.
	 * 
	 * @param context The context
	 * @param filename The new file's name.
	 * 
	 * @return The file.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static File getFile(@NonNull Context context, @NonNull String filename) {
		final String fileType;
		// DIRECTORY_DOCUMENTS only exists from KitKat on, so older versions use Downloads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			fileType = Environment.DIRECTORY_DOCUMENTS;
		} else {
			fileType = Environment.DIRECTORY_DOWNLOADS;
		}
		return getFile(context, fileType, filename);
	}

	private static File getFile(@NonNull Context context, @NonNull String type, @NonNull String filename) {
		File baseDir = Environment.getExternalStoragePublicDirectory(type);

		// Put everything into a subdirectory named after the app
		baseDir = new File(baseDir, context.getString(R.string.appconfig_app_name));

		// Make sure the directory exists
		File file;
		// A null result is returned when the directory cannot be made, although the public getters
		// do not declare @Nullable. Only the directory is created, never the file itself.
		if (!baseDir.mkdirs() && !baseDir.isDirectory()) {
			// Could not create required directory
			file = null;
		} else {
			file = new File(baseDir, filename);
		}

		return file;
	}

}
