/*
 * Builds one Attachment.Info with a display name and a format for content of any kind, with no
 * media-specific details. generateItemInfo sends document URIs to a DocumentsContract query and
 * other content URIs to a query that uses MediaStore column names. File URIs are parsed from the
 * path alone. Only a scheme that matches no branch yields null, and importFrom turns that into a
 * null result.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Importer for any type of content
 * 
 */
public class DocumentImporter implements ContentImporter {

  private static final String TAG = "DocImporter";
  
  private final Context context;
  private final ContentResolver resolver;

  public DocumentImporter(@NonNull Context context) {
    this.context = context.getApplicationContext();
    this.resolver = context.getContentResolver();
  }

  @Nullable
  @Override
  public Attachment.Info[] importFrom(@NonNull Uri source) throws IOException {
    Attachment.Info item = generateItemInfo(source);
    return item == null ? null : new Attachment.Info[]{item};
  }

  @SuppressLint("NewApi")
  private Attachment.Info generateItemInfo(Uri source) {
    final Attachment.Info item;
    // Document URIs are checked before the content scheme because they carry that scheme too, and
    // here any document provider is accepted, whatever its authority.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        DocumentsContract.isDocumentUri(context, source)) {
      // 'document URI'
      item = getInfoFromDocumentUri(source);
    } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, source.getScheme())) {
      // 'standard' content URI
      item = getInfoFromContentUri(source);
    } else if (StringUtils.equals(ContentResolver.SCHEME_FILE, source.getScheme())) {
      item = getInfoFromFileUri(source);
    } else {
      TokKnoxLog.e(TAG, "Unsupported document URI of %s", source);
      item = null;
    }
    
    return item;
  }

  private Attachment.Info getInfoFromContentUri(Uri uri) {
    String name = null;
    String mimeType = null;
    Cursor cursor = null;
    // The columns are named through MediaStore.Images.Media, but the query goes to whichever
    // provider the URI names, so that provider must expose both columns or getColumnIndexOrThrow
    // throws after the cursor is closed.
    final String[] detailsProjection = {
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE
    };
    try {
      cursor = resolver.query(uri, detailsProjection, null, null, null);
      // With no cursor or an empty result, name and mimeType stay null and an item is still
      // returned.
      if (cursor != null && cursor.moveToFirst()) {
        final int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        name = cursor.getString(colIndex);

        final int colIndex2 = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
        mimeType = cursor.getString(colIndex2);
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    Attachment.Info item = new Attachment.Info();
    item.setFileName(name);
    // Format is set only when a MIME type was found, using the part that MimeTypeUtils.getSubType
    // takes from it.
    if (mimeType != null) {
      item.setFormat(MimeTypeUtils.getSubType(mimeType));
    }

    return item;
  }
  
  private Attachment.Info getInfoFromFileUri(Uri uri) {

    // File URIs involve no I/O: the name is the last path segment and the format comes from the
    // extension alone, so a file that does not exist still yields an item.
    final String fileName = uri.getLastPathSegment();

    String format = null;
    // This first holds an extension such as "pdf", which MimeTypeMap maps to "application/pdf"; an
    // empty or unknown extension gives null and leaves the format unset.
    String mimeType = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    if (mimeType != null) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
      if (mimeType != null) {
        format = MimeTypeUtils.getSubType(mimeType);
      }
    }

    Attachment.Info item = new Attachment.Info();
    item.setFileName(fileName);
    if (format != null) {
      item.setFormat(format);
    }

    return item;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private Attachment.Info getInfoFromDocumentUri(Uri uri) {
    String name = null;
    String mimeType = null;
    Cursor cursor = null;
    // Display name and MIME type are columns that DocumentsContract requires every document
    // provider to supply, so both lookups below expect a value to be present.
    final String[] detailsProjection = {
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    };
    try {
      cursor = resolver.query(uri, detailsProjection, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int colIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        name = cursor.getString(colIndex);

        final int mimeTypeIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE);
        mimeType = cursor.getString(mimeTypeIndex);
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    Attachment.Info item = new Attachment.Info();
    item.setFileName(name);
    if (mimeType != null) {
      item.setFormat(MimeTypeUtils.getSubType(mimeType));
    }

    return item;
  }

}
