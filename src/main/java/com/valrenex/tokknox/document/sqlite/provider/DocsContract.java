/*
 * Names the columns shared by the media and document tables and builds each table's content URI
 * from an authority stored in the application's manifest meta-data. Both tables use the
 * BaseDocument columns plus _ID from BaseColumns.
 */
package com.valrenex.tokknox.document.sqlite.provider;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

public class DocsContract
{

	public static class BaseDocument implements BaseColumns
	{
		/**
		 * These strings are the SQL column names used by DocsDbHelper's CREATE TABLE statements
		 * and by the provider's queries and selections.
		 */
		public static final String USER_ID = "userId";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String URI = "uri";
		public static final String PREVIEW_URI = "previewUri";
		public static final String CREATED = "created";
		public static final String MEDIA_TYPE = "mediatype";
		public static final String FOLDER = "folder";
		public static final String TAGS = "tags";
	}

	public static class Media extends BaseDocument
	{
		// Preprocess the authority into a Uri that can be used to query this content provider.
		public static final String TABLE_NAME = "media";
		/**
		 * Cached after the first successful lookup and shared by every caller.
		 */
		private static Uri CONTENT_URI;

		public static Uri getContentUri(@NonNull Context context)
		{
			if (null == CONTENT_URI)
			{
				try
				{
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					String authority = info.metaData.getString("com.valrenex.tokknox.metadata.ContentProviderAuthority");
					CONTENT_URI = Uri.parse("content://" + authority + ".docs/" + TABLE_NAME);
				}
				catch (PackageManager.NameNotFoundException ignored)
				{
				}
			}

			return CONTENT_URI;
		}
	}

	public static class Document extends BaseDocument
	{
		// Preprocess the authority into a Uri that can be used to query this content provider.
		public static final String TABLE_NAME = "document";
		/**
		 * Cached separately from the media URI, so the two tables resolve independently.
		 */
		private static Uri CONTENT_URI;

		public static Uri getContentUri(@NonNull Context context)
		{
			if (null == CONTENT_URI)
			{
				try
				{
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					String authority = info.metaData.getString("com.valrenex.tokknox.metadata.ContentProviderAuthority");
					CONTENT_URI = Uri.parse("content://" + authority + ".docs/" + TABLE_NAME);
				}
				catch (PackageManager.NameNotFoundException ignored)
				{
				}
			}

			return CONTENT_URI;
		}
	}
}
