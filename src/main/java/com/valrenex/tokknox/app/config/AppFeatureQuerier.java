/*
 * Reports whether a named app feature, given as an AppFeature key, is switched on.
 */
package com.valrenex.tokknox.app.config;

import android.support.annotation.NonNull;

public interface AppFeatureQuerier {

  boolean isFeatureEnabled(@NonNull String featureName);
}
