/*
 * Answers feature queries from boolean resources, so each feature's value comes from resource
 * configuration and can differ by resource qualifiers.
 */
package com.valrenex.tokknox.app.config;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.google.inject.Inject;
import com.valrenex.tokknox.R;

public class ResourcesAppFeatureQuerier implements AppFeatureQuerier {

  private final Resources resources;

  @Inject
  public ResourcesAppFeatureQuerier(@NonNull Resources resources) {
    this.resources = resources;
  }

  @Override
  public boolean isFeatureEnabled(@NonNull String featureName) {
    // Names outside the switch keep this default, so an unknown or misspelled feature reads as
    // disabled.
    boolean value = false;
    // A null name throws NullPointerException from the string switch.
    switch (featureName) {
      case AppFeature.POLLING:
        value = resources.getBoolean(R.bool.appconfig_feature_polling);
        break;
      case AppFeature.MESSAGE_INFO:
        value = resources.getBoolean(R.bool.appconfig_feature_message_info);
        break;
      case AppFeature.MUTE:
        value = resources.getBoolean(R.bool.appconfig_feature_mute);
        break;
      case AppFeature.LIKE:
        value = resources.getBoolean(R.bool.appconfig_feature_like);
        break;
    }
    return value;
  }
}
