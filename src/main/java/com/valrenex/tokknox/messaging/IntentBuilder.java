package com.valrenex.tokknox.messaging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IntentBuilder {
	private static final String MESSAGE_INFO_URI_FORMAT =
			"firsttouch://%s/%s/%s/%s";
	private static final String MESSAGE_INFO_URI_SEGMENT_0 = "message";
	private static final String MESSAGE_INFO_URI_SEGMENT_2 = "info";

	private final Context context;
	
	
	public IntentBuilder(@NonNull Context context) {
		this.context = context.getApplicationContext();
	}
	
	
	@NonNull
	public Intent createMessageInfoIntent(@NonNull String messageId) {
		final Uri uri = Uri.parse(
				String.format(
						MESSAGE_INFO_URI_FORMAT,
						context.getPackageName(),
						MESSAGE_INFO_URI_SEGMENT_0,
						messageId,
						MESSAGE_INFO_URI_SEGMENT_2));
		return new Intent(Intent.ACTION_VIEW, uri);
	}
	
	@Nullable
	public String getMessageId(@NonNull Intent intent) {
		String messageId = null;
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				if ("firsttouch".equals(uri.getScheme())
						&& context.getPackageName().equals(uri.getHost())) {
					List<String> segs = uri.getPathSegments();
					// Requires exactly three segments with the fixed words on either side of the
					// id, so an id containing a slash does not read back. A blank id yields null.
					if (segs != null && 3 == segs.size()
							&& MESSAGE_INFO_URI_SEGMENT_0.equals(segs.get(0))
							&& MESSAGE_INFO_URI_SEGMENT_2.equals(segs.get(2))) {
						messageId = (StringUtils.isNotBlank(segs.get(1)) ? segs.get(1) : null);
					}
				}
			}
		}
		return messageId;
	}
}
