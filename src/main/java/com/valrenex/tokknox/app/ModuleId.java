/*
 * String identifiers, one per app module, in reverse-domain form, kept in a constant holder that
 * cannot be instantiated.
 */
package com.valrenex.tokknox.app;

public final class ModuleId {

  private ModuleId() {
  }

  /**
   * This id uses a different prefix from every other module id here, so code cannot assume one
   * prefix is shared by all modules.
   */
  public static final String Profiles = "com.valrenex.pkp.profiles";

  public static final String News = "com.valrenex.gps.news";

  public static final String Calendar = "com.valrenex.gps.calendar";

  public static final String Gallery = "com.valrenex.gps.gallery";

  public static final String Alerts = "com.valrenex.gps.alerts";

  public static final String Contacts = "com.valrenex.gps.contacts";

  public static final String Settings = "com.valrenex.gps.settings";

  public static final String Curriculum = "com.valrenex.gps.curriculum";

  public static final String Messaging = "com.valrenex.gps.messages";

  public static final String Store = "com.valrenex.gps.store";
}
