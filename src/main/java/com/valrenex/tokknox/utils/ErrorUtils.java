package com.valrenex.tokknox.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.octo.android.robospice.exception.NoNetworkException;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.robospice.TokKnoxApiException;

import java.net.SocketTimeoutException;

/**
 * Classifies throwables and turns them into messages the user can read.
 */
public class ErrorUtils {

	/**
	 * Checks to see if a {@link Throwable} represents a network error.
	 * 
	 * @param t The throwable to test.
	 * 
	 * @return True if the throwable indicates a network error.
	 */
	public static boolean isNetworkError(@NonNull Throwable t) {
		// Unwrap any exceptions
		Throwable ex = t.getCause();
		if (ex == null) {
			ex = t;
		}

		// The network error types
		return (ex instanceof NoNetworkException) || (ex instanceof SocketTimeoutException);
	}

	/**
	 * Gets an error message for an error that occurred.
	 * 
	 * @param context A context
	 * @param t The error
	 * @param messageId Resource ID of a fallback message to use if the
	 *   exception does not contain a message.
	 * 
	 * @return The message to show to the user.
	 */
	@NonNull
	public static String getErrorMessage(@NonNull Context context, @Nullable Throwable t, @StringRes int messageId) {
		String message = null;
		if (t != null) {
			// Unwrap any exceptions
			Throwable ex = t.getCause();
			if (ex == null) {
				ex = t;
			}

			// The cause is unwrapped here, and the overload unwraps nothing further.
			message = getErrorMessage(context, ex);
		}

		// Use the fallback message
		if (message == null) {
			message = context.getString(messageId);
		}
		return message;
	}

	/**
	 * Gets an error message for an exception that occurred.
	 * 
	 * @param context A context
	 * @param t The exception
	 * @param fallbackMessage A fallback message to use if no specific message should be used.
	 * 
	 * @return The message to show to the user.
	 */
	@NonNull
	public static String getErrorMessage(@NonNull Context context, @Nullable Throwable t, @NonNull String fallbackMessage) {
		String message = null;
		if (t != null) {
			// Unwrap any exceptions
			Throwable ex = t.getCause();
			if (ex == null) {
				ex = t;
			}

			message = getErrorMessage(context, ex);
		}

		// Use the fallback message
		if (message == null) {
			message = fallbackMessage;
		}
		return message;
	}

	/**
	 * Gets an error message for an exception thrown.
	 * 
	 * @param context A context
	 * @param t The exception
	 * 
	 * @return  The message to show to the user, or null if
	 *   a message cannot be found.
	 */
	@Nullable
	public static String getErrorMessage(@NonNull Context context, @NonNull Throwable t) {
		String message;
		// Network and timeout errors get local texts. A TokKnoxApiException supplies its own text,
		// which may be null and then leads to the fallback.
		if (t instanceof NoNetworkException) {
			// No network error
			message = context.getString(R.string.error_msg_no_network);
		} else if (t instanceof SocketTimeoutException) {
			// Socket timeout exception
			message = context.getString(R.string.error_msg_socket_timeout);
		} else if (t instanceof TokKnoxApiException) {
			// Message-carrying exception
			message = ((TokKnoxApiException)t).getErrorMessage();
		} else {
			// Unknown exception
			message = null;
		}
		return message;
	}

}
