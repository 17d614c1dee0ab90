package com.valrenex.tokknox.storage.robospice;

import com.octo.android.robospice.SpiceManager;

import roboguice.inject.ContextSingleton;

/**
 * Spice manager running requests on the {@link AttachmentsService} spice service.
 * 
 */
@ContextSingleton
public class AttachmentsSpiceManager extends SpiceManager {
	/**
	 * Binds this manager to the attachments service, so its requests use that service's cache
	 * setup.
	 */
	public AttachmentsSpiceManager() {
		super(AttachmentsService.class);
	}
}
