/*
 * Feature-name keys accepted by AppFeatureQuerier.isFeatureEnabled; the private constructor
 * prevents instances.
 */
package com.valrenex.tokknox.app.config;

public class AppFeature {

  private AppFeature() {
  }

  public static final String POLLING = "polling";

  public static final String MESSAGE_INFO = "messageInfo";

  public static final String MUTE = "mute";

  public static final String LIKE = "like";
}
