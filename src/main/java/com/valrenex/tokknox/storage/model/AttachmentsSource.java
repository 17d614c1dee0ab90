package com.valrenex.tokknox.storage.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Contract for fetching attachment files and locating copies already on the device, with results
 * of a download delivered to registered listeners rather than returned.
 */
public interface AttachmentsSource {

	/**
	 * Download a file with the indicated file name to the attachment directory.
	 * After the download is completed, any listener will be notified.
	 * 
	 * @param fileName
	 *            The attachment file name to download
	 * @param mediaType
	 *            The media type of the attachment file, could be one of MediaType
	 */
	void download(@NonNull String fileName, @Nullable String mediaType);

	/**
	 * Attempt to get an on-device copy of the attachment indicated by the file name and media type.
	 * If cannot find the file name or type, {@code null} will be returned.
	 * 
	 * @param fileName
	 *            The attachment file name to look for
	 * @param mediaType
	 *            The media type of the attachment file, could be one of MediaType
	 * @return {@link File} The copy of the file or {@code null} if it has not been downloaded
	 */
	@Nullable
	File getCacheCopy(@NonNull String fileName, @Nullable String mediaType);

	/**
	 * Adding a {@link AttachmentsSourceListener} listener to receive asynchronous attachment files
	 * download success and file not found call back. Nothing will be done if already have the handler
	 * added before, the operation is idempotent.
	 */
	void addListener(@NonNull AttachmentsSourceListener l);

	/**
	 * Remove {@link AttachmentsSourceListener} listener.
	 */
	void removeListener(@NonNull AttachmentsSourceListener l);

	/**
	 * Listener class for asynchronous attachment file loading results from the {@link AttachmentsSource}.
	 * 
	 */
	public interface AttachmentsSourceListener {

		/**
		 * The downloading of the attachment has been completed and it is available at the
		 * pathToDownloadedFile location;
		 * 
		 * @param attachmentsSource
		 *            The source attachment caller
		 * @param fileName
		 *            The attachment file name being downloaded
		 * @param pathToDownloadedFile
		 *            The path to which the downloaded file is located
		 */
		void onAttachmentDownloaded(AttachmentsSource attachmentsSource, String fileName, String pathToDownloadedFile);

		/**
		 * File not found on the server, no such file exists therefore nothing can be downloaded.
		 * 
		 * @param attachmentsSource
		 *            The source attachment caller
		 * @param fileName
		 *            The attachment file name being downloaded
		 */
		void onAttachmentNotFound(AttachmentsSource attachmentsSource, String fileName);
	}

	/**
	 * Empty implementation of {@link AttachmentsSourceListener}.
	 * 
	 */
	public class SimpleAttachmentsSourceListener implements AttachmentsSourceListener {
		/**
		 * Does nothing, so a subclass overrides only the callbacks it needs.
		 */
		@Override
		public void onAttachmentDownloaded(AttachmentsSource attachmentsSource, String fileName,
				String pathToDownloadedFile) {
			// Empty implementation, subclasses try to override them.
		}

		/**
		 * Does nothing; a listener that ignores missing files can leave this as is.
		 */
		@Override
		public void onAttachmentNotFound(AttachmentsSource attachmentsSource, String fileName) {
			// Empty implementation, subclasses try to override them.
		}
	}
}
