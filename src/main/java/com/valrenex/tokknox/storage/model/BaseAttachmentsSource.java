package com.valrenex.tokknox.storage.model;

import android.support.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the listener list shared by attachment sources; subclasses report results through the
 * notify methods.
 */
public abstract class BaseAttachmentsSource implements AttachmentsSource {

	/** List of listeners for the asynchronous callbacks */
	private List<AttachmentsSource.AttachmentsSourceListener> listeners;

	@Override
	public void addListener(@NonNull AttachmentsSourceListener l) {
		// The list is created lazily, so a source that never gets a listener never allocates one.
		if (listeners == null) {
			listeners = new LinkedList<>();
		}
		// Adding the same listener twice is ignored, so each listener gets one callback per
		// result.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	@Override
	public void removeListener(@NonNull AttachmentsSourceListener l) {
		// Removing before any add, or removing an unknown listener, does nothing.
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Notify the all the registered {@link AttachmentsSourceListener} listeners of the file
	 * download success and return the path to which the downloaded file is located at.
	 */
	protected void notifyDownloadSuccess(String fileName, String pathToDownloadedFile) {
		// Listeners are called in the order they were added; removing a listener from inside a
		// callback would change the list while it is being iterated.
		if (listeners != null && listeners.size() != 0) {
			for (AttachmentsSourceListener l : listeners) {
				l.onAttachmentDownloaded(this, fileName, pathToDownloadedFile);
			}
		}
	}

	/**
	 * Notify that the target file was not found on the server, no such file exists there
	 * therefore nothing can be downloaded.
	 */
	protected void notifyNotFound(String fileName) {
		// Same iteration as the success path; with no listeners the not-found result is dropped.
		if (listeners != null && listeners.size() != 0) {
			for (AttachmentsSourceListener l : listeners) {
				l.onAttachmentNotFound(this, fileName);
			}
		}
	}
}
