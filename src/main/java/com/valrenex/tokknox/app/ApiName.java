package com.valrenex.tokknox.app;

public final class ApiName {

  private ApiName() {
  }

  /**
   * The API to sign in an organization admin username and password.
   */
  public static final String ADMIN_LOGIN = "adminLogin";

  /**
   * The API to sign out an organization admin.
   */
  public static final String ADMIN_LOGOUT = "adminLogout";

  /**
   * The API to add an organization admin.
   */
  public static final String REGISTER_ADMIN = "adminAddUser";

  /**
   * The API to get list of organizations.
   */
  public static final String ADMIN_GET_ORGS = "adminGetOrgs";

  /**
   * The API to add a new organization.
   */
  public static final String ADD_ORGANIZATION = "adminAddOrg";

  /**
   * The API to activate an organization.
   */
  public static final String ACTIVATE_ORG = "adminActivateOrg";

  /**
   * The API to sign in an organization to use the app.
   */
  public static final String SIGN_IN_ORGANIZATION = "";

  /**
   * The API to add users to an organization.
   */
  public static final String ADD_USER_TO_ORGANIZATION = "adminAddOrgUsers";

  /**
   * The API to send a welcome email to a user.
   */
  public static final String ADMIN_SEND_WELCOME_EMAIL = "adminSendWelcomeEmail";

  /**
   * The api to get message.
   */
  public static final String GET_MESSAGE = "getMessageByMessageId";

  /**
   * The api to update password.
   */
  public static final String UPDATE_ADMIN_PASSWORD = "adminUpdatePassword";

  /**
   * The API to get all users of an organization.
   */
  public static final String GET_ALL_USERS = "queryOrgUsers";

  /**
   * The API to get all groups.
   */
  public static final String GET_ALL_GROUPS = "listAllGroup";

  /**
   * The API to get calendars.
   */
  public static final String GET_CALENDARS = "getCalendars";

  /**
   * The API used to add an event.
   */
  public static final String ADD_EVENT = "addIcalEvent";

  /**
   * The api to update an event.
   */
  public static final String UPDATE_EVENT = "updateEvent";

  /**
   * The API to get details of a particular event.
   */
  public static final String GET_EVENT = "getEventsById";

  /**
   * The api that updates the message status.
   */
  public static final String UPDATE_MESSAGE_STATUS = "updateMessageStatus";

  /**
   * The API to get details of multiple events.
   */
  public static final String GET_MULTIPLE_EVENTS = "getEventsById";

  /**
   * The API to reply to an event invite.
   */
  public static final String REPLY_RSVP = "ReplyEventInvite";

  /**
   * The api to get user information.
   */
  public static final String GET_USER = "getUserInfo";

  /**
   * The API to update the user profile.
   */
  public static final String UPDATE_USER_PROFILE = "updateUserInfo";

  /**
   * The API to update the user account password.
   */
  public static final String UPDATE_USER_PASSWORD = "updateUserPassword";

  /**
   * The API to mute a group.
   */
  public static final String MUTE_GROUP = "enableMute";

  /**
   * The API to unmute a group.
   */
  public static final String UNMUTE_GROUP = "disableMute";

  /**
   * The api to get group information.
   */
  public static final String GET_GROUP = "getGroupInfo";

  /**
   * The api to update a group.
   */
  public static final String UPDATE_GROUP_INFO = "updateGroupInfo";

  /**
   * The api to add a member/s to a group.
   */
  public static final String ADD_GROUP_MEMBERS = "addGroupUser";

  /**
   * The api to delete a member/s from a group.
   */
  public static final String DELETE_GROUP_MEMBERS = "deleteGroupUser";

  /**
   * The api to delete a group.
   */
  public static final String DELETE_GROUP = "deleteGroup";
}
