/*
 * Holds the status fields of an API reply; success means result equals exactly "OK", and a null
 * result counts as failure.
 */
package com.valrenex.tokknox.robospice.model;

import java.util.Locale;

public class ApiResponse {

  public String result;

  public int errorCode;
  public String errorMessage;

  public boolean isSucceeded() {
    return "OK".equals(result);
  }

  @Override
  public String toString() {
    return String.format(Locale.US, "result=%s, errorCode=%d, errorMessage=%s", result, errorCode, errorMessage);
  }
}
