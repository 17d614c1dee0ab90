package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Determine the content type (i.e. category) of the content specified by the supplied URI
 * 
 */
public class ContentType {

  /**
   * The tag is passed to TokKnoxLog for the warning logged by this class.
   */
  private static final String TAG = "ContentImporter";

  /**
   * The projection used to retrieve the MIME type
   */
  private static final String[] MIME_TYPE_PROJECTION = { "mime_type" };

  /** When the content type is not determined, use this default content type. */
  private static final String DEFAULT_CONTENT_TYPE = "doc";

  /**
   * Determines the content type of the supplied URI
   * 
   * @param context the {@link Context context} to query the supplied URI
   * @param uri the URI of the content
   * 
   * @return the content type (i.e. main type returned by the MIME Type) of the content specified
   *         by the supplied URI
   *         
   * @see MimeTypeUtils#getMainType(String)
   */
  @SuppressLint("NewApi")
  public static String get(Context context, Uri uri) {
    // A null URI is rejected with IllegalArgumentException rather than being treated as "doc".
    if (uri == null) {
      throw new IllegalArgumentException("Must supply the URI of the content");
    }

    String contentType = null;
    final String scheme = uri.getScheme();
    // The file scheme is compared case-sensitively.
    if (StringUtils.equals(ContentResolver.SCHEME_FILE, scheme)) {
      // Try to determine the content type based on the file extension
      String mimeType = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      // A blank or unknown extension leaves contentType null, so the result falls back to "doc".
      if (StringUtils.isNotBlank(mimeType) && (mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType)) != null) {
        contentType = determineContentType(MimeTypeUtils.getMainType(mimeType));
      }

    } else if (StringUtils.equals(ContentResolver.SCHEME_CONTENT, scheme)) {
      // A 'content URI'
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
        // 'document URI'
        if (StringUtils.equalsIgnoreCase("com.android.providers.media.documents", uri.getAuthority())) {
          // For media documents, the part of the id before ":" is used as the category, such as
          // "image" in "image:17". Other document providers leave contentType null, which becomes
          // "doc".
          final String documentId = DocumentsContract.getDocumentId(uri);
          final String[] split = documentId.split(":");
          contentType = determineContentType(split[0]);
        }

      } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, uri.getScheme())) {
        // 'standard' content URI
        String mimeType = null;
        Cursor cursor = null;
        try {
          // Any query failure is caught and logged. The MIME type stays null and the result
          // becomes "doc".
          cursor = context.getContentResolver().query(uri, MIME_TYPE_PROJECTION, null, null, null);
          if (cursor != null && cursor.moveToFirst()) {
            mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MIME_TYPE_PROJECTION[0]));
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }

        contentType = (mimeType != null ? determineContentType(MimeTypeUtils.getMainType(mimeType)) : DEFAULT_CONTENT_TYPE);
      }
    } else {
      TokKnoxLog.w(TAG, "Unsupported URI scheme of %s. Treat the content to be %s.", scheme, DEFAULT_CONTENT_TYPE);
    }

    // This method never returns null. Unresolved cases always end as "doc".
    return (contentType != null ? contentType: DEFAULT_CONTENT_TYPE);
  }
  
  /**
   * Maps a main type to "image", "video" or "audio", ignoring case. Any other value, including
   * null, gives "doc".
   */
  private static String determineContentType(String mainType) {
    final String contentType;
    if (StringUtils.equalsIgnoreCase("image", mainType)) {
      contentType = "image";
    } else if (StringUtils.equalsIgnoreCase("video", mainType)) {
      contentType = "video";
    } else if (StringUtils.equalsIgnoreCase("audio", mainType)) {
      contentType = "audio";
    } else {
      contentType = "doc";
    }
    return contentType;
  }
}
