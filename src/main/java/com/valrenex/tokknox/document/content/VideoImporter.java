/*
 * Turns a video URI into two attachment descriptions: one with metadata for the video itself, and
 * one for a PNG preview image written into a temporary cache directory. importFrom first builds
 * the item info, choosing a path by URI kind: media documents provider, plain content URI or file
 * URI. Only if that succeeds does it generate the preview. The preview's thumbnail comes either
 * from the documents provider or from a file path resolved through MediaStore. Both routes hand
 * the thumbnail to scaleThumbnail, which fits it inside the configured preview size and writes it
 * out. The application context, content resolver and temp directory are captured once in the
 * constructor and shared by every method.
 */
package com.valrenex.tokknox.document.content;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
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
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Knows how to import a video from the supplied URI.
 */
public class VideoImporter implements ContentImporter {
    private static final String TAG = "VideoImporter";

    // Member variables
    private final Context context;
    private final ContentResolver resolver;
    /**
     * Destination for preview PNGs; when it is null, importFrom returns null without reading the
     * URI at all.
     */
    private final File tempDir;

    /**
     * The application context is kept instead of the one passed in, so an importer that outlives
     * an activity does not retain it; the temp directory is looked up once here and may be null.
     */
    public VideoImporter(@NonNull Context context) {
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();

        this.tempDir= CacheDirectoryUtils.getTemporaryFilesDirectory(context);
    }

    /**
     * Returns the preview info first and the item info second, or null when there is no temp
     * directory or the item could not be described. The preview slot is itself null when no
     * thumbnail could be produced, so callers must check element 0.
     */
    @Nullable
    @Override
    public Attachment.Info[] importFrom(@NonNull Uri contentUri) throws IOException {
        Attachment.Info[] infos = null;

        if(null != tempDir) {    // Have a directory for us to put temporary file!
            Attachment.Info itemInfo = generateItemInfo(contentUri);
            if (itemInfo != null) {
                Attachment.Info previewInfo = generatePreviewInfo(contentUri);
                infos = new Attachment.Info[] {previewInfo, itemInfo};
            }
        }

        return infos;
    }

    /**
     * Chooses how to read metadata by URI kind and returns null, after logging, for anything it
     * cannot handle. A media document id has the form type:number: for example video:42 is split,
     * its type is checked, and 42 is appended to the MediaStore external video URI, which is then
     * queried like any content URI. The version check comes first because DocumentsContract is
     * only available from KitKat.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Attachment.Info generateItemInfo(Uri uri) throws IOException {
        Attachment.Info info = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
           DocumentsContract.isDocumentUri(context, uri)) {
            if(StringUtils.equalsIgnoreCase("com.android.providers.media.documents",
                                            uri.getAuthority())) {
                String[] values = DocumentsContract.getDocumentId(uri).split(":");
                String type = values[0];
                if(StringUtils.equalsIgnoreCase("video",
                                                type)) {
                    Uri realContentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                                        Long.parseLong(values[1]));
                    info = getInfoFromContentUri(realContentUri);
                } else {
                    TokKnoxLog.e(TAG,
                                    "Expecting a URI of a video but its type is %s, URI: %s",
                                    type,
                                    uri);
                }
            } else {
                TokKnoxLog.e(TAG,
                                "Unsupported document provider content URI of %s",
                                uri);
            }
        } else if(StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT,
                                               uri.getScheme())) {
            info = getInfoFromContentUri(uri);
        } else if(StringUtils.equals(ContentResolver.SCHEME_FILE,
                                     uri.getScheme())) {
            info = getInfoFromFileUri(uri);
        } else {
            TokKnoxLog.e(TAG,
                            "Unsupported video URI of %s",
                            uri);
        }

        return info;
    }

    /**
     * Reads display name, MIME type, resolution and duration from the first row of a MediaStore
     * query. With no row, the result carries only a null file name. Width, height, format and
     * duration are set only when found and positive; a missing column makes getColumnIndexOrThrow
     * throw, and the finally block still closes the cursor.
     */
    private Attachment.Info getInfoFromContentUri(Uri uri) {
        String fileName = null;
        String mimeType = null;
        String resolution = null;
        long duration = 0;

        String[] projections = new String[] {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.RESOLUTION,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.MIME_TYPE
        };

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri,
                                    projections,
                                    null,
                                    null,
                                    null);

            if(cursor != null &&
               cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                resolution = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RESOLUTION));
                duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        // RESOLUTION is a string such as 1920x1080. The index of 'x' splits it, giving width 1920
        // from the text before it and height 1080 from the text after it. With no 'x', or no
        // resolution at all, both stay -1 and are left unset on the info.
        int x = -1;
        if(resolution != null) {
            x = resolution.indexOf('x');
        }

        int width = -1;
        if(-1 != x) {
            width = Integer.valueOf(resolution.substring(0, x));
        }

        int height = -1;
        if(-1 != x) {
            height = Integer.valueOf(resolution.substring(x + 1));
        }

        Attachment.Info info = new Attachment.Info();
        info.setFileName(fileName);
        if(width > 0) {
            info.setWidth(width);
        }
        if(height > 0) {
            info.setHeight(height);
        }
        if(mimeType != null) {
            info.setFormat(MimeTypeUtils.getSubType(mimeType));
        }
        if(duration > 0) {
            info.setDurationMs(duration);
        }

        return info;
    }

    /**
     * Derives name and format from the URI text alone, using the last path segment and the MIME
     * type of the extension, then opens the file path with MediaMetadataRetriever. Width, height
     * and duration are read only when the file reports a video track. Each value is parsed only if
     * it is all digits. A parse failure is printed and that field is skipped while the others are
     * still read, for example a width of 99999999999, which is numeric but too large for an int.
     */
    private Attachment.Info getInfoFromFileUri(Uri uri) throws IOException {
        String filename = uri.getLastPathSegment();
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = null;
        if(ext != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if(mimeType != null) {
                mimeType = MimeTypeUtils.getSubType(mimeType);
            }
        }

        Attachment.Info info = new Attachment.Info();
        info.setFileName(filename);
        if(mimeType != null) {
            info.setFormat(mimeType);
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri.getPath());
            if(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null) {
                // It has a video track, so its dimensions and duration can be read
                String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if(StringUtils.isNumeric(str)) {
                    try {
                        info.setWidth(Integer.parseInt(str));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if(StringUtils.isNumeric(str)) {
                    try {
                        info.setHeight(Integer.parseInt(str));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if(StringUtils.isNumeric(str)) {
                    try {
                        info.setDurationMs(Long.parseLong(str));
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            // Released in finally so the retriever's native resources are freed even when
            // setDataSource throws, which then propagates to the caller.
            retriever.release();
        }

        return info;
    }

    /**
     * Obtains a raw thumbnail and passes it to scaleThumbnail. Media document URIs ask the
     * provider for a thumbnail bounded by the preview size, and other document providers get no
     * preview. For other URIs, a content URI is resolved to a file path through the DATA column,
     * and a file URI uses its path directly. That path is then fed to ThumbnailUtils at MINI_KIND
     * size. Every failure is logged and yields null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Attachment.Info generatePreviewInfo(Uri uri) throws IOException {
        Attachment.Info info = null;

        String scheme = uri.getScheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            DocumentsContract.isDocumentUri(context, uri)) {
            if(StringUtils.equalsIgnoreCase("com.android.providers.media.documents",
                                            uri.getAuthority()) == false) {
                TokKnoxLog.e(TAG,
                                "Unsupported document provider content URI of %s, " +
                                "no video preview generated.", uri);
            } else {
                Bitmap thumbnail = DocumentsContract.getDocumentThumbnail(resolver,
                                                                          uri,
                                                                          new Point(getPreviewSize(), getPreviewSize()),
                                                                          null);
                if(thumbnail != null) {
                    info = scaleThumbnail(thumbnail);
                } else {
                    TokKnoxLog.e(TAG,
                                    "Failed to get video document thumbnail of %s",
                                    uri);
                }
            }
        } else {
            String filepath = null;
            if (StringUtils.equals("content",
                                   scheme)) {
                String[] projection = {MediaStore.Video.Media.DATA};
                Cursor cursor = null;
                try {
                    cursor = resolver.query(uri,
                                            projection,
                                            null,
                                            null,
                                            null);

                    if (cursor != null &&
                        cursor.moveToFirst()) {

                        filepath = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            } else if (StringUtils.equals("file",
                                          scheme)) {
                filepath = uri.getPath();
            }

            // A content URI whose row is missing or has no DATA value, or a scheme other than
            // content or file, leaves the path null and produces no preview.
            if (filepath == null) {
                TokKnoxLog.w(TAG,
                                       "Failed to obtain path of video file from URI %s, " +
                                               "no video preview generated.",
                                       uri);
            } else {
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(filepath,
                                                                       MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    info = scaleThumbnail(thumbnail);
                } else {
                    TokKnoxLog.e(TAG,
                                    "Failed to create thumbnail of video at %s!",
                                    filepath);
                }
            }
        }
        return info;
    }

    /**
     * Maximum preview edge in pixels, read from a dimension resource; both the provider thumbnail
     * request and the scaling step use it.
     */
    private int getPreviewSize() {
        Resources res = context.getResources();
        return res.getDimensionPixelSize(R.dimen.appconfig_message_preview_size);
    }

    /**
     * Shrinks the bitmap so its longer side equals the preview size, keeping the aspect ratio,
     * then writes it as a PNG into tempDir and describes that file, marking it for cleanup because
     * it is temporary. Images already within the size are written unchanged. The input bitmap and
     * any scaled copy are both recycled before returning, so callers must not use the bitmap
     * afterwards.
     */
    private Attachment.Info scaleThumbnail(Bitmap bitmap) throws IOException {
        Attachment.Info info = null;

        int previewSize = getPreviewSize();

        Bitmap previewImage = bitmap;
        int previewWidth = bitmap.getWidth();
        int previewHeight = bitmap.getHeight();
        if(previewWidth > previewSize ||
           previewHeight > previewSize) {
            if(previewWidth > previewHeight) {
                int newWidth = previewSize;
                // Landscape case: with a preview size of 200 and a 640x480 bitmap, the width
                // becomes 200 and the height becomes 200*480/640 = 150; the float cast keeps the
                // fraction until the final truncation.
                int newHeight = (int) ((float) previewSize * previewHeight / previewWidth);
                previewImage = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            } else if(previewWidth < previewHeight) {
                // Portrait case: a 480x640 bitmap at preview size 200 becomes 150x200.
                int newWidth = (int) ((float) previewSize * previewWidth / previewHeight);
                int newHeight = previewSize;
                previewImage = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            } else {
                previewImage = Bitmap.createScaledBitmap(bitmap, previewSize, previewSize, false);
            }

            // A null scaled bitmap counts as failure; the source bitmap is recycled here because
            // the finally block below is never reached on this path.
            if(previewImage == null) {
                bitmap.recycle();
                TokKnoxLog.e(TAG,
                                "Failed to create preview image from video thumbnail!");

                return null;
            }
        }

        OutputStream os = null;
        try {
            // The file name includes the current time in milliseconds, so previews written at
            // different times get different names.
            File previewFile = new File(tempDir,
                                        String.format("image-%d.png",
                                                      System.currentTimeMillis()));
            os = new BufferedOutputStream(new FileOutputStream(previewFile));
            previewImage.compress(Bitmap.CompressFormat.PNG,
                                  100,// quality is ignored when compressing to PNG (which is lossless format)
                                  os);

            info = new Attachment.Info();
            info.setFileName(previewFile.getAbsolutePath());
            info.setWidth(previewImage.getWidth());
            info.setHeight(previewImage.getHeight());
            info.setFormat("png");
            info.setCleanupRequired(true);
        } finally {
            // previewImage is the same object as bitmap when no scaling happened, so the second
            // recycle runs only for a distinct copy; closeQuietly also copes with os being null if
            // opening the file failed.
            previewImage.recycle();
            if(previewImage != bitmap) {
                bitmap.recycle();
            }
            IOUtils.closeQuietly(os);
        }

        return info;
    }
}
