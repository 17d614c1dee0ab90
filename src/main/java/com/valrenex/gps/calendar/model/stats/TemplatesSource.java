/*
 * Loads statistics templates by name and reports each outcome to the registered listeners. A
 * listener receives either the loaded Template or a not-found notice, along with the requested
 * name and the source itself.
 */
package com.valrenex.gps.calendar.model.stats;

import android.support.annotation.NonNull;

public interface TemplatesSource {

	public static interface TemplatesSourceListener {
		void onTemplateLoaded(final TemplatesSource templatesSource, final String name, final Template template);
		void onTemplateNotFound(final TemplatesSource templatesSource, final String name);
	}

	void load(@NonNull final String name);
	void addListener(final TemplatesSourceListener listener);
	void removeListener(final TemplatesSourceListener listener);
}
