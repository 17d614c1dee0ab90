package com.valrenex.tokknox.messaging.robospice.request;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.ExternalStorageHelper;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is responsible for downloading an attachment for a message in background and return the absolute path of the local file. This
 * operation is compatible with RoboSpice.
 * 
 */
public class DownloadAttachmentRequest extends TokKnoxApiRequest<String> {
    private static final String TAG = "DownloadAttachReq";
    private static final String URL_FORMAT = "%sgetFile?fileName=%s";

    private final Context context;
    private final File attachmentFile;

    /**
     * Creates an instance of this Spice request with the given parameters.
     * 
     * @param context The context to create the cache directory if necessary. Must not be null.
     * @param fileName The name of the file to download, which must not be null or empty.
     * @param type The type of the file to be downloaded, which defines the parent dir name of the file under the cache dir.
     */
    public DownloadAttachmentRequest(@NonNull Context context, @NonNull String fileName, @Nullable String type) {
        super(String.class);
        this.context = context.getApplicationContext();
        // Resolved once so the request URL and the final path use the same file name.
        this.attachmentFile = getDestinationFile(context, fileName, type);
    }

    /**
     * @param context The context to create the cache directory if necessary. Must not be null.
     * @param fileName The name of the file to download, which must not be null or empty.
     * @param type The type of the file to be downloaded, which defines the parent dir name of the file under the cache dir.
     * @return The destination file object according to the given parameters.
     */
    public static File getDestinationFile(@NonNull Context context, @NonNull String fileName, @Nullable String type) {
        if (StringUtils.equalsIgnoreCase(type, "image")) {
            return ExternalStorageHelper.getImageFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase(type, "audio")) {
            return ExternalStorageHelper.getAudioFile(context, fileName);
        } else if (StringUtils.equalsIgnoreCase(type, "video")) {
            return ExternalStorageHelper.getVideoFile(context, fileName);
        } else {
            return ExternalStorageHelper.getFile(context, fileName);
        }
    }

    @Override
    protected void buildRequest(Request.Builder requestBuilder) {
        // The server is asked for the file by its local name; the name is encoded into the query.
        requestBuilder.url(String.format(URL_FORMAT, serverBaseUrl, Uri.encode(this.attachmentFile.getName())));
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        Response response = executeRequest();
        File tempDirectory = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (tempDirectory != null) {
            // Downloads go to a temporary file first, so an interrupted transfer never leaves a
            // partial file at the destination.
            File tempFile = new File(tempDirectory, this.attachmentFile.getName());

            InputStream ins = null;
            BufferedOutputStream outs = null;
            try {
                ins = response.body().byteStream();
                outs = new BufferedOutputStream(new FileOutputStream(tempFile));
                IOUtils.copy(ins, outs);
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure the partial temp file is removed before the error is
                // rethrown.
                if (!tempFile.delete()) {
                    TokKnoxLog.e(TAG, "Failed to clean up temporary file %s after write failure!", tempFile.getAbsolutePath());
                }
                throw e;
            } finally {
                IOUtils.closeQuietly(ins);
                IOUtils.closeQuietly(outs);
            }

            // Renaming publishes the complete file in one step; it can fail, for example across
            // storage volumes.
            if (tempFile.renameTo(this.attachmentFile)) {
                return this.attachmentFile.getAbsolutePath();
            } else {
                TokKnoxLog.e(TAG, "Failed to rename temporary file %s to attachment file %s!", tempFile.getAbsolutePath(), this.attachmentFile.getAbsolutePath());
            }
        } else {
            throw new IOException("Unable to access temporary files directory");
        }
        // null means the download finished but could not be moved into place; callers get no
        // exception for that case.
        return null;
    }
}
