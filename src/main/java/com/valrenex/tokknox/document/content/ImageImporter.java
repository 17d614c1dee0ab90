/*
 * Imports an image as two Attachment.Info entries, a preview first and the full item second.
 * importFrom needs the temporary-files directory found at construction. generateItemInfo resolves
 * media-documents, content and file URIs to a name and a format, then fillInImageResolution reads
 * the pixel size from the image header. generatePreviewInfo compares that size with a dimension
 * resource. It then either reuses the original size or decodes a scaled bitmap and writes it as a
 * PNG into the temporary directory.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.valrenex.tokknox.gallery.R;
import com.valrenex.tokknox.media.MimeTypeUtils;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ImageUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Importer for image content
 * 
 */
public class ImageImporter implements ContentImporter {

  private static final String TAG = "ImageImporter";
  
  private final Context context;
  private final ContentResolver resolver;
  /**
   * Directory for generated preview files; when it is null, importFrom returns null without
   * reading the URI.
   */
  private final File tempDir;

  public ImageImporter(@NonNull Context context) {
    this.context = context.getApplicationContext();
    this.resolver = context.getContentResolver();
    this.tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
  }

  @Nullable
  @Override
  public Attachment.Info[] importFrom(@NonNull Uri source) throws IOException {
    Attachment.Info[] items = null;
    if (tempDir != null) {
      Attachment.Info item = generateItemInfo(source);
      if (item != null) {
        // The preview is derived from the full item's format and measured size, so
        // generateItemInfo must run first; the preview is null when decoding or writing it fails.
        Attachment.Info previewItem =
            generatePreviewInfo(source, item.getFormat(), item.getWidth(), item.getHeight());
        // Index 0 holds the preview and index 1 the full image.
        items = new Attachment.Info[] { previewItem, item };
      }
    }

    return items;
  }

  @SuppressLint("NewApi")
  private Attachment.Info generateItemInfo(Uri source) throws FileNotFoundException {
    Attachment.Info item = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        DocumentsContract.isDocumentUri(context, source)) {
      // 'document URI'
      if (StringUtils.equals("com.android.providers.media.documents", source.getAuthority())) {
        // The authority must match exactly, and a document id such as "image:17" becomes row 17 of
        // the external images content URI, while any other type prefix is only logged.
        final String documentId = DocumentsContract.getDocumentId(source);
        final String[] split = documentId.split(":");
        final String type = split[0];

        if (StringUtils.equalsIgnoreCase("image", type)) {
          final Uri contentUri =
              ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              Long.parseLong(split[1]));
          item = getInfoFromContentUri(contentUri);
        } else {
          TokKnoxLog.e(TAG, "Expecting a URI of an image but its type is %s, URI: %s", type, source);
        }
      } else {
        TokKnoxLog.e(TAG, "Unsupported document provider content URI of %s", source);
      }
    } else if (StringUtils.equals(ContentResolver.SCHEME_CONTENT, source.getScheme())) {
      // The content scheme is also matched exactly, and the document-URI test above comes first
      // because document URIs use this scheme too.
      item = getInfoFromContentUri(source);
    } else if (StringUtils.equals(ContentResolver.SCHEME_FILE, source.getScheme())) {
      item = getInfoFromFileUri(source);
    } else {
      TokKnoxLog.e(TAG, "Unsupported image URI of %s", source);
    }

    return item;
  }

  private Attachment.Info getInfoFromContentUri(Uri uri) throws FileNotFoundException {
    String name = null;
    String format = null;
    Cursor cursor = null;
    final String[] imageDetailsProjection = {
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.MIME_TYPE
    };
    try {
      cursor = resolver.query(uri, imageDetailsProjection, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        final int colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        name = cursor.getString(colIndex);

        final int colIndex2 = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
        final String mimeType = cursor.getString(colIndex2);
        if (mimeType != null) {
          format = MimeTypeUtils.getSubType(mimeType);
        }
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // setFormat is called even when format is null, and the pixel size is then filled in from the
    // image bytes, which can throw FileNotFoundException out of importFrom.
    Attachment.Info item = new Attachment.Info();
    item.setFileName(name);
    item.setFormat(format);

    // Determine the image resolution
    fillInImageResolution(item, uri);

    return item;
  }

  private Attachment.Info getInfoFromFileUri(Uri uri) throws FileNotFoundException {

    // For example "photo.jpg" gives the extension "jpg" and then "image/jpeg"; no provider is
    // queried, though the resolution step still opens the file.
    final String fileName = uri.getLastPathSegment();

    String mimeType = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
    if (mimeType != null) {
      mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType);
    }
    String format = null;
    if (mimeType != null) {
      format = MimeTypeUtils.getSubType(mimeType);
    }

    Attachment.Info item = new Attachment.Info();
    item.setFileName(fileName);
    item.setFormat(format);

    // Determine the image resolution
    fillInImageResolution(item, uri);

    return item;
  }

  private void fillInImageResolution(Attachment.Info info, Uri uri) throws FileNotFoundException {
    BufferedInputStream bins = null;
    try {
      // openInputStream accepts file as well as content URIs, so both lookup paths share this
      // step, and it throws FileNotFoundException when the target cannot be opened.
      bins = new BufferedInputStream(resolver.openInputStream(uri));

      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
      // Only the header is parsed: no pixel memory is allocated, decodeStream returns null, and
      // the size lands in outWidth and outHeight, which are both -1 when the data cannot be
      // decoded.
      bmOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(bins, null, bmOptions);

      info.setWidth(bmOptions.outWidth);
      info.setHeight(bmOptions.outHeight);

    } finally {
      // closeQuietly ignores a null stream, which is what bins holds when openInputStream threw.
      IOUtils.closeQuietly(bins);
    }
  }

  private Attachment.Info generatePreviewInfo(Uri uri, String format, int width, int height) {
    Attachment.Info info = null;

    // previewSize is a pixel value from a dimension resource, so it follows the device density.
    final int previewSize =
        context.getResources().getDimensionPixelSize(R.dimen.appconfig_message_preview_size);

    // A preview is not required if the image width and height do not exceed the preview size
    if (width <= previewSize && height <= previewSize) {
      // For example, with a 240-pixel preview size a 200x180 image keeps its own size and gets no
      // file name, while a 1024x768 image is decoded and scaled below; a -1 size from a failed
      // header read also lands here.
      info = new Attachment.Info();
      info.setFormat(format);
      info.setWidth(width);
      info.setHeight(height);

    } else {
      // Decode image into bitmap and then scale down
      Bitmap bitmap = null;
      try {
        // Any decoding exception is printed and treated like a null bitmap, so the preview comes
        // back null.
        bitmap = ImageUtils.decodeFromUri(resolver, uri, previewSize);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (bitmap == null) {
        TokKnoxLog.e(TAG, "Failed to decode bitmap from %s", uri);
        
      } else {
        BufferedOutputStream bos = null;
        try {
          // The file name carries the current time in milliseconds.
          final File bmpFile =
              new File(tempDir, String.format("image-%d.png", System.currentTimeMillis()));
          bos = new BufferedOutputStream(new FileOutputStream(bmpFile));

          // PNG is lossless, so the quality value of 100 does not change the output, and the file
          // keeps the scaled bitmap's dimensions.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

          info = new Attachment.Info();
          info.setWidth(bitmap.getWidth());
          info.setHeight(bitmap.getHeight());
          info.setFileName(bmpFile.getAbsolutePath());
          info.setFormat("png");
          // Only this branch creates a temporary file, so only it sets the cleanup flag and an
          // absolute path as the file name.
          info.setCleanupRequired(true);
          
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          IOUtils.closeQuietly(bos);

          // The bitmap is recycled in every outcome, after its width and height were already
          // copied into info.
          bitmap.recycle();
        }
      }
    }

    return info;
  }
}
