/*
 * Category strings for analytics events; the protected constructor permits subclasses that add
 * categories.
 */
package com.valrenex.tokknox.analytics;

public class EventCategory {

  public static final String ACCOUNT = "account";

  public static final String APP = "app";

  protected EventCategory() {
  }
}
