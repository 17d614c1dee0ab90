/*
 * Turns an audio URI into one Attachment.Info that carries a file name, a format and a duration in
 * milliseconds. importFrom passes the URI to generateItemInfo, which picks a branch. A
 * media-documents URI is rewritten into a MediaStore audio content URI. Any other content URI is
 * queried directly, and both of these paths end in getInfoFromContentUri. File URIs are read
 * locally with a MediaMetadataRetriever, and URIs that fit no branch are logged and give a null
 * result.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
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
 * Importer for audio content
 * 
 */
public class AudioImporter implements ContentImporter {

  private static final String TAG = "AudioImporter";
  
  private final Context context;
  private final ContentResolver resolver;

  /**
   * The context is kept as its application context, while the resolver is taken from the context
   * passed in; both are used by every later lookup.
   */
  public AudioImporter(@NonNull Context context) {
    this.context = context.getApplicationContext();
    this.resolver = context.getContentResolver();
  }

  @Nullable
  @Override
  public Attachment.Info[] importFrom(@NonNull Uri source) throws IOException {
    Attachment.Info item = generateItemInfo(source);
    // A one-element array wraps the item; null comes back only when generateItemInfo rejected the
    // URI, because both lookup helpers always build an item.
    return item == null ? null : new Attachment.Info[]{item};
  }

  @SuppressLint("NewApi")
  private Attachment.Info generateItemInfo(Uri source) throws IOException {
    Attachment.Info item = null;
    // Document URIs are tested first because they also use the content scheme; in the other order
    // a media-documents URI would be queried as a plain content URI and not mapped to its
    // MediaStore audio row.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        DocumentsContract.isDocumentUri(context, source)) {
      // 'document URI'
      if (StringUtils.equalsIgnoreCase("com.android.providers.media.documents", source.getAuthority())) {
        final String documentId = DocumentsContract.getDocumentId(source);
        // The document id has the form type:rowId, so for example "audio:42" splits into "audio"
        // and "42", and row 42 is then appended to the external audio content URI.
        final String[] split = documentId.split(":");
        final String type = split[0];

        if (StringUtils.equalsIgnoreCase("audio", type)) {
          final Uri contentUri =
              ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              Long.parseLong(split[1]));
          item = getInfoFromContentUri(contentUri);
        } else {
          TokKnoxLog.e(TAG, "Expecting an audio URI but its type is %s, URI: %s", type, source);
        }
      } else {
        // Document URIs from any other provider are not handled here, so the item stays null and
        // importFrom returns null.
        TokKnoxLog.e(TAG, "Unsupported document provider content URI of %s", source);
      }
    } else if (StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT, source.getScheme())) {
      // The content scheme is matched ignoring case, while the file scheme below must match
      // exactly.
      item = getInfoFromContentUri(source);
    } else if (StringUtils.equals(ContentResolver.SCHEME_FILE, source.getScheme())) {
      item = getInfoFromFileUri(source);
    } else {
      TokKnoxLog.e(TAG, "Unsupported video URI of %s", source);
    }

    return item;
  }

  private Attachment.Info getInfoFromContentUri(Uri uri) {
    String name = null;
    String mimeType = null;
    Cursor cursor = null;
    long duration = 0;

    final String[] audioDetailsProjection = {
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE
    };

    try {
      cursor = resolver.query(uri, audioDetailsProjection, null, null, null);
      // With no cursor or no row, name and mimeType stay null and duration stays 0, and an item is
      // still built from those defaults.
      if (cursor != null && cursor.moveToFirst()) {
        // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks a column;
        // the finally block still closes the cursor before the exception propagates.
        final int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
        name = cursor.getString(colIndex);
        
        final int mimeColIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);
        mimeType = cursor.getString(mimeColIndex);
        
        final int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        duration = cursor.getLong(durationIndex);
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    Attachment.Info item = new Attachment.Info();
    item.setFileName(name);
    item.setDurationMs(duration);
    // Format stays unset when the provider reported no MIME type; otherwise it is the part that
    // MimeTypeUtils.getSubType takes from it.
    if (mimeType != null) {
      item.setFormat(MimeTypeUtils.getSubType(mimeType));
    }

    return item;
  }

  private Attachment.Info getInfoFromFileUri(Uri uri) throws IOException {

    final String fileName = uri.getLastPathSegment();

    String format = null;
    // This first holds the extension taken from the URI text, e.g. "mp3", which MimeTypeMap then
    // maps to a MIME type such as "audio/mpeg"; an empty or unknown extension yields null and
    // leaves the format unset.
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
    
    // Retrieve audio details
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // If the path cannot be opened, setDataSource throws an unchecked exception that leaves this
      // method, and the finally block still releases the retriever.
      retriever.setDataSource(uri.getPath());
      // Duration is read only when the file reports an audio track; otherwise setDurationMs is
      // never called.
      if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null) {
        // Determine the duration of the audio content
        final String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // isNumeric rejects null, empty, signed and decimal strings, so only plain digit strings
        // such as "215000" (215 seconds) reach parseLong, and a digit string too long for a long
        // throws and is caught.
        if (StringUtils.isNumeric(duration)) {
          try { 
            item.setDurationMs(Long.parseLong(duration));
          } catch (Exception e) { e.printStackTrace(); }
        }
      }
    } finally {
      retriever.release();
    }

    return item;
  }
}
