/*
 * Constant error texts for exact comparison with an API error message, several in two wordings for
 * the same condition; the private constructor prevents instances.
 */
package com.valrenex.tokknox.robospice.model;

public class ApiErrorMessage {

  public static final String NOT_LOGGED_IN = "Not Logged In";

  public static final String USER_NOT_FOUND = "User not found";
  public static final String USER_NOT_FOUND_2 = "User Lookup Error";
  public static final String WRONG_CREDENTIAL = "Email and Password do not match";
  public static final String WRONG_CREDENTIAL_2 = "Incorrect Password";
  public static final String USER_EXISTS = "User Exists";

  /**
   * The double space is part of the constant, so an equals check only matches text that has it
   * too.
   */
  public static final String EVENT_NOT_FOUND = "Event Lookup  error";

  public static final String MESSAGE_NOT_FOUND = "Message not found";
  public static final String MESSAGE_NOT_FOUND_2 = "Message not found error";

  public static final String GROUP_NOT_FOUND = "Group not found";

  private ApiErrorMessage() {
  }
}
