/*
 * Builds a mailto intent for the support address whose body is a diagnostic template. The template
 * holds the app name and version, device brand, model and Android release, then login name and
 * team when a session exists. It ends with a message-start label followed by ": " and a newline
 * for the user's own text. Each helper appends its lines to one shared StringBuilder, and the call
 * order in getMessageTemplate fixes the line order of the email.
 */
package com.valrenex.tokknox.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Session;

import org.apache.commons.lang3.StringUtils;

public class SupportEmailComposer {

	private SupportEmailComposer() {
		// Hidden explicit constructor
	}

	@NonNull
	public static Intent createComposeEmailIntent(@NonNull Context context, @NonNull String email) {
		// ACTION_SENDTO with a mailto URI restricts handlers to email apps, and EXTRA_TEXT carries
		// the template as the body.
		return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)).putExtra(Intent.EXTRA_TEXT,
				getMessageTemplate(context));
	}

	private static String getMessageTemplate(Context context) {
		StringBuilder sb = new StringBuilder();
		appendAppNameAndVersion(sb, context);
		appendDeviceBrand(sb, context);
		appendDeviceModel(sb, context);
		appendAndroidVersion(sb, context);
		appendSessionInfo(sb, context);
		sb.append(context.getString(R.string.activity_send_feedback_email_template_message_start)).append(": \n");
		return sb.toString();
	}

	private static void appendAppNameAndVersion(StringBuilder sb, Context context) {
		sb.append(context.getString(R.string.appconfig_app_name)).append(' ');
		try {
			// Flag 0 requests no extra package details, since only versionName is read. If the
			// lookup fails, the line ends after the app name with no version.
			PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append(pkgInfo.versionName).append('\n');
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			sb.append('\n');
		}
	}

	private static void appendDeviceBrand(StringBuilder sb, Context context) {
		sb.append(context.getString(R.string.activity_send_feedback_email_template_brand)).append(": ")
				.append(Build.BRAND).append('\n');
	}

	private static void appendDeviceModel(StringBuilder sb, Context context) {
		sb.append(context.getString(R.string.activity_send_feedback_email_template_device)).append(": ")
				.append(Build.MODEL).append('\n');
	}

	private static void appendAndroidVersion(StringBuilder sb, Context context) {
		sb.append(context.getString(R.string.activity_send_feedback_email_template_android_version)).append(": ")
				.append(Build.VERSION.RELEASE).append('\n');
	}

	private static void appendSessionInfo(StringBuilder sb, Context context) {
		// With no current session, both the login and team lines are left out.
		Session session = Session.getCurrent();
		if (session != null) {
			sb.append(context.getString(R.string.activity_send_feedback_email_template_login_id)).append(": ")
					.append(session.getUsername()).append('\n')
					.append(context.getString(R.string.activity_send_feedback_email_template_login_team)).append(": ");

			String orgName = session.getOrgName();
			// A null, empty or whitespace-only org name prints the "none" string instead, so the
			// team line never ends empty.
			if (StringUtils.isNotBlank(orgName)) {
				sb.append(orgName).append('\n');
			} else {
				sb.append(context.getString(R.string.activity_send_feedback_email_template_login_team_none)).append(
						'\n');
			}
		}
	}
}
