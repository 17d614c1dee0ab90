/*
 * Copies each given content URI into the app's import directory and records each copy by inserting
 * a row through the ContentResolver, returning the URIs of the inserted rows. ContentType picks
 * one of four importers for each item; each importer is created on first use and reused for the
 * remaining items. The importer's result supplies the file name and, for images and videos, a
 * thumbnail that is moved into the thumbnail cache. The item is then copied under the first free
 * name built from its type, a counter and its name. Items that fail at any step are logged and
 * left out, so the result can be shorter than the input.
 */
package com.valrenex.tokknox.document.robospice.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.document.content.AudioImporter;
import com.valrenex.tokknox.document.content.ContentType;
import com.valrenex.tokknox.document.content.DocumentImporter;
import com.valrenex.tokknox.document.content.ImageImporter;
import com.valrenex.tokknox.document.content.VideoImporter;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.valrenex.tokknox.utils.UriList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Imports items to media directory.
 *
 * <p>This is a background item (such as image, video, ...) import service.</p>
 */
public class ImportItemsRequest extends SpiceRequest<UriList> {

  private static final String TAG = "ImportItemsRequest";

  private Context context;
  private Uri contentUri;
  private List<Uri> items;
  private String path;

  private String userId;

  public ImportItemsRequest(@NonNull Context context, @NonNull Uri contentUri,
      @NonNull String path, @NonNull List<Uri> items) {
    super(UriList.class);
    // An empty list is rejected at construction, so the request always has at least one item to
    // import.
    if (items.size() == 0) {
      throw new IllegalArgumentException("Must supply at least one item");
    }
    // Only the application context is kept, not the caller's component, because the request runs
    // in the background.
    this.context = context.getApplicationContext();
    this.contentUri = contentUri;
    this.path = path;
    this.items = items;

    // The user ID is read once here, so every row carries the user who was current when the
    // request was built, even if the session changes before it runs.
    this.userId = Session.getCurrent().getUserId();
  }

  @Override
  public UriList loadDataFromNetwork() throws Exception {
    // Import each item to TokKnox media directory.
    UriList result = new UriList();
    ImageImporter imageImporter = null;
    VideoImporter videoImporter = null;
    AudioImporter audioImporter = null;
    DocumentImporter docImporter = null;

    Attachment.Info[] info;
    Uri newUri;
    String type, name;
    ContentValues vals;
    File importFile, importDir, tmp, thumbCachePath;
    boolean copyFailed;
    InputStream ins;
    OutputStream outs;
    int idx;
    boolean useOriginalFileName;
    ContentResolver resolver = context.getContentResolver();

    // Upper bound on the counter used to find a free file name for one item.
    final int MAX_RETRIALS = 100000;

    thumbCachePath = CacheDirectoryUtils.getThumbnailsCacheDirectory(context);

    for (Uri uri : items) {
      newUri = null;
      info = null;
      // Types other than image, video, audio and doc leave vals null, so the item is skipped and
      // later logged as a failed import.
      type = ContentType.get(context, uri);
      vals = null;

      if (StringUtils.equalsIgnoreCase("image", type)) {
        if (imageImporter == null) {
          imageImporter = new ImageImporter(context);
        }
        // For images and videos, index 1 of the returned array holds the media's file info and
        // index 0 the thumbnail; a null array skips the item.
        info = imageImporter.importFrom(uri);
        if (info != null) {
          vals = new ContentValues();

          name = info[1].getFileName();
          if (name != null) {
            vals.put("name", name);
          }

          Attachment.Info thumbInfo = info[0];
          // A thumbnail that needs cleanup is moved from its temporary path into the thumbnail
          // cache under the same base name, and an existing file there is deleted first. If that
          // delete fails, no preview is set.
          if (thumbInfo != null && thumbInfo.isCleanupRequired()) {
            tmp = new File(thumbInfo.getFileName());
            importFile = new File(thumbCachePath, tmp.getName());
            copyFailed = false;
            try {
              // copyFailed reflects only the delete result; an exception thrown here leaves it
              // false, and the move is still tried.
              if (importFile.exists()) {
                copyFailed = !importFile.delete();
              } else {
                copyFailed = false;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (!copyFailed) {
              // A failed move is logged, and the row is then inserted with no preview.
              if (tmp.renameTo(importFile)) {
                // URI of this imported item is an accessible file on file system.
                vals.put("previewUri", Uri.fromFile(importFile).toString());
              } else {
                TokKnoxLog.e(TAG,
                  "Failed to move temporary file from %s to %s!",
                  tmp.getAbsolutePath(), importFile.getAbsolutePath());
              }
            }

          } else {
            // Use the original URI as preview.
            vals.put("previewUri", uri.toString());
          }

        }

      } else if (StringUtils.equalsIgnoreCase("video", type)) {
        if (videoImporter == null) {
          videoImporter = new VideoImporter(context);
        }
        info = videoImporter.importFrom(uri);
        if (info != null) {
          vals = new ContentValues();

          name = info[1].getFileName();
          if (name != null) {
            vals.put("name", name);
          }

          Attachment.Info thumbInfo = info[0];
          // Same thumbnail move as for images, except that a video without a cleanup-required
          // thumbnail gets no preview at all.
          if (thumbInfo != null && thumbInfo.isCleanupRequired()) {
            tmp = new File(thumbInfo.getFileName());
            importFile = new File(thumbCachePath, tmp.getName());
            copyFailed = false;
            try {
              if (importFile.exists()) {
                copyFailed = !importFile.delete();
              } else {
                copyFailed = false;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (!copyFailed) {
              if (tmp.renameTo(importFile)) {
                // URI of this imported item is an accessible file on file system.
                vals.put("previewUri", Uri.fromFile(importFile).toString());
              } else {
                TokKnoxLog.e(TAG,
                  "Failed to move temporary file from %s to %s!",
                  tmp.getAbsolutePath(), importFile.getAbsolutePath());
              }
            }

          }

        }

      } else if (StringUtils.equalsIgnoreCase("audio", type)) {
        if (audioImporter == null) {
          audioImporter = new AudioImporter(context);
        }
        info = audioImporter.importFrom(uri);
        if (info != null) {
          vals = new ContentValues();

          // Audio and documents carry their file info at index 0 and never get a preview.
          name = info[0].getFileName();
          if (name != null) {
            vals.put("name", name);
          }

        }

      } else if (StringUtils.equalsIgnoreCase("doc", type)) {
        if (docImporter == null) {
          docImporter = new DocumentImporter(context);
        }
        info = docImporter.importFrom(uri);
        if (info != null) {
          vals = new ContentValues();

          name = info[0].getFileName();
          if (name != null) {
            vals.put("name", name);
          }

        }

      }

      if (vals != null) {

        // Without an import directory nothing is copied or inserted, and the item ends up in the
        // failure log below.
        importDir = CacheDirectoryUtils.getImportDirectory(context);
        if (importDir != null) {

          idx = 0;
          importFile = null;
          name = vals.getAsString("name");
          // With a name the file is type[-idx]-name, e.g. image-cat.jpg, then image-1-cat.jpg;
          // without one it is type[-idx] plus a fixed extension, e.g. video.mp4, video-1.mp4, or
          // doc.bin for documents.
          useOriginalFileName = StringUtils.isNotBlank(name);

          do {
            StringBuilder fileName = new StringBuilder();
            fileName.append(type);
            if (idx > 0) {
              fileName.append('-').append(String.valueOf(idx));
            }
            if (useOriginalFileName) {
              fileName.append('-').append(name);
            } else {
              // Append file extension.
              if (StringUtils.equalsIgnoreCase("image", type)) {
                fileName.append(".png");
              } else if (StringUtils.equalsIgnoreCase("video", type)) {
                fileName.append(".mp4");
              } else if (StringUtils.equalsIgnoreCase("audio", type)) {
                fileName.append(".mp3");
              } else {
                fileName.append(".bin");
              }
            }

            // Copy content from URI; an existing file or a failed copy moves on to the next name.
            importFile = new File(importDir, fileName.toString());
            ins = null;
            outs = null;
            try {
              // An existing file is never overwritten; its name is given up and the counter moves
              // on.
              if (importFile.exists()) {
                importFile = null;
              } else {
                ins = resolver.openInputStream(uri);
                outs = new FileOutputStream(importFile);
                IOUtils.copy(ins, outs);
              }
            } catch (Exception e) {
              e.printStackTrace();
              importFile = null;
            } finally {
              // Both streams are closed after every attempt, whether the copy succeeded or failed.
              IOUtils.closeQuietly(ins);
              IOUtils.closeQuietly(outs);
            }

            if (importFile != null) {
              break;
            }
            idx++;
          } while (idx <= MAX_RETRIALS);

          // importFile is non-null only after a copy has completed without an exception.
          if (importFile != null) {

            vals.put("userId", userId);
            vals.put("uri", Uri.fromFile(importFile).toString());
            vals.put("mediatype", type);
            vals.put("folder", path);

            // The row points at the copied file and records the user, the media type and the
            // destination folder.
            newUri = resolver.insert(contentUri, vals);
          } else {
            TokKnoxLog.e(TAG,
              "Failed to copy URI %s after %d retrials!", uri.toString(), MAX_RETRIALS);
          }

        } else {
          TokKnoxLog.e(TAG,
            "Failed to access import directory. Skipped import of URI %s.",
            uri.toString());
        }

      }

      // Only items whose row was inserted are returned; every other item is logged here.
      if (newUri != null) {
        result.add(newUri);
      } else {
        TokKnoxLog.e(TAG,
          "Failed to import URI %s to documents database!", uri.toString());
      }

    }

    return result;
  }

}
