package com.valrenex.tokknox.storage.robospice.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.inject.Inject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.app.ActivityLifeCycleListener;
import com.valrenex.tokknox.messaging.robospice.request.DownloadAttachmentRequest;
import com.valrenex.tokknox.storage.model.BaseAttachmentsSource;
import com.valrenex.tokknox.storage.robospice.AttachmentsSpiceManager;
import com.valrenex.tokknox.utils.ExternalStorageHelper;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import roboguice.inject.ContextSingleton;

/**
 * {@link SpiceAttachmentsSource} fetches wall attachments from the attachments server using the RoboSpice
 * networking service.
 * 
 */
@ContextSingleton
public class SpiceAttachmentsSource extends BaseAttachmentsSource implements ActivityLifeCycleListener {

	/** Context to set the scope for the spice manager to bind to, reference the application context here only */
	private final Context context;

	/** Spice manager to fetch attachment files */
	private final AttachmentsSpiceManager spiceMgr;

	/**
	 * Only the application context is kept, so this context-scoped object never holds on to an
	 * activity.
	 */
	@Inject
	public SpiceAttachmentsSource(@NonNull Context c, @NonNull AttachmentsSpiceManager spiceMgr) {
		this.context = c.getApplicationContext();
		this.spiceMgr = spiceMgr;
	}

	/*
	 * (non-Javadoc)
	 * @see com.valrenex.tokknox.app.ActivityLifeCycleListener#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Empty implementation
	}

	/*
	 * (non-Javadoc)
	 * @see com.valrenex.tokknox.app.ActivityLifeCycleListener#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Empty implementation
	}

	@Override
	public void onStart() {
		// The guard keeps a second onStart from starting the manager twice.
		if (!spiceMgr.isStarted()) {
			spiceMgr.start(context);
		}
	}

	@Override
	public void onStop() {
		// Stops the manager when the activity stops; onStart starts it again.
		if (spiceMgr.isStarted()) {
			spiceMgr.shouldStop();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.valrenex.tokknox.storage.model.AttachmentsSource#download(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void download(@NonNull String fileName, @Nullable String mediaType) {
		// The file name is the request cache key and -1 is passed as cache duration, so requests
		// for the same file share one key; the listener is tied to this file name.
		spiceMgr.execute(new DownloadAttachmentRequest(context, fileName, mediaType), fileName,
				-1L, new AttachmentRequestListener(fileName));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.valrenex.tokknox.storage.model.AttachmentsSource#getCacheCopy(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public File getCacheCopy(@NonNull String fileName, @Nullable String mediaType) {
		File file;
		// Look for the cache copy of the file under the appropriate type directory
		if (StringUtils.equalsIgnoreCase("image", mediaType)) {
			file = ExternalStorageHelper.getImageFile(context, fileName);
		} else if (StringUtils.equalsIgnoreCase("video", mediaType)) {
			file = ExternalStorageHelper.getVideoFile(context, fileName);
		} else if (StringUtils.equalsIgnoreCase("audio", mediaType)) {
			file = ExternalStorageHelper.getAudioFile(context, fileName);
		} else {
			file = ExternalStorageHelper.getFile(context, fileName);
		}

		// Returns the file if it exists, returns null otherwise
		return file != null && file.exists() ? file : null;
	}

	/**
	 * {@link AttachmentRequestListener} receives the request result of {@link DownloadAttachmentRequest} and
	 * notify the listeners of the result by calling their call back accordingly.
	 * 
	 */
	private class AttachmentRequestListener implements RequestListener<String> {

		/** Name of the file */
		private String fileName;

		public AttachmentRequestListener(String fileName) {
			this.fileName = fileName;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.octo.android.robospice.request.listener.RequestListener#onRequestFailure(com.octo.android.robospice.
		 * persistence.exception.SpiceException)
		 */
		@Override
		public void onRequestFailure(SpiceException e) {
			// A failure of any kind, not only a missing file, is reported to listeners as not
			// found.
			if (e != null) {
				e.printStackTrace();
			}
			notifyNotFound(fileName);
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * com.octo.android.robospice.request.listener.RequestListener#onRequestSuccess(java.lang.Object)
		 */
		@Override
		public void onRequestSuccess(String result) {
			// The result string from the request is passed on as the path of the downloaded file.
			notifyDownloadSuccess(fileName, result);
		}

	}
}
