package com.valrenex.tokknox.utils;

/**
 * Scopes for use in {@link TokKnoxLog}. Every message in the application
 * should be associated with a scope to further aid in log filtering.
 */
public final class LogScope {

	/**
	 * Code that works with images.
	 */
	public static final String IMAGE_PROCESSING = "ImageProcessing";

	/**
	 * Classes from the TokKnox API used for working with the 'admin' subsystem.
	 */
	public static final String ADMIN_API = "AdminApi";

	/**
	 * Classes having to do with caches (e.g. thumbnail, Spice, page caches...).
	 */
	public static final String CACHE = "Cache";

	/**
	 * Classes using the Calendar subsystem in the TokKnox API.
	 */
	public static final String CALENDAR_API = "CalendarApi";

	/**
	 * Classes working with the device's system contacts.
	 */
	public static final String CONTACTS = "Contacts";

	/**
	 * Code having to do with push notifications.
	 */
	public static final String PUSH_NOTIFICATION = "PushNotification";

	/**
	 * Classes dealing with a user being signed in (and the custodians of authentication data).
	 */
	public static final String SESSION = "Session";

	/**
	 * Classes dealing with authentication against the server.
	 */
	public static final String SIGN_IN = "SignIn";

	/**
	 * Classes working with the {@code users} subsystem in the server API,
	 * for operations not relating to a signed-in user (e.g. search).
	 */
	public static final String USER_API = "UserApi";

	/**
	 * Not instantiable; holds constants only.
	 */
	private LogScope() {}

}
