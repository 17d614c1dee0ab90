/*
 * Produces a local copy of an image, downscaled when it is clearly larger than a target edge
 * length, as a RoboSpice request whose result is a file Uri. loadDataFromNetwork first reads only
 * the image bounds and derives an integer sample size from them. It then either copies the source
 * bytes unchanged via copy, or decodes a subsampled bitmap and writes it as PNG via export. Both
 * paths name their output through getOutputFile in the temporary files directory, and both throw
 * IOException when that directory is unavailable.
 */
package com.valrenex.tokknox.media.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class ResizePhotoRequest extends SpiceRequest<Uri> {
    private static final String TAG = "ResizePhotoReq";

    private Context context;
    private Uri source;
    private int desiredSize;

    /**
     * All three arguments are checked here, so a bad request fails when it is built rather than
     * when it runs; only the application context is kept.
     */
    public ResizePhotoRequest(Context context, Uri source, int desiredSize) {
        super(Uri.class);

        if (context == null) {
            throw new IllegalArgumentException("Must supply the context instance");
        }
        if (source == null) {
            throw new IllegalArgumentException("Must supply the source");
        }
        if (desiredSize <= 0) {
            throw new IllegalArgumentException("Must supply a positive desiredSize");
        }

        this.context = context.getApplicationContext();
        this.source = source;
        this.desiredSize = desiredSize;
    }

    @Override
    public Uri loadDataFromNetwork() throws Exception {

        Uri retval;
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options;

        // see if it needs to be resized at all
        options = new BitmapFactory.Options();
        // Bounds-only decode: no pixel memory is allocated and only outWidth and outHeight are
        // filled. The stream is closed afterwards because the full decode opens a fresh one.
        options.inJustDecodeBounds = true;
        InputStream ins = resolver.openInputStream(source);
        BitmapFactory.decodeStream(ins, null, options);

        IOUtils.closeQuietly(ins);

        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        // The sample size is the larger of the two rounded ratios of edge to desiredSize. Example:
        // 3000x2000 with desiredSize 1000 gives ratios 3 and 2, so 3. Rounding means an image such
        // as 1400x1000 still gets 1 (round(1.4) is 1) and is copied unchanged.
        if (width > desiredSize || height > desiredSize) {
            int widthRatio = Math.round((float)width / desiredSize);
            int heightRatio = Math.round((float)height / desiredSize);

            // Use the larger of the two ratios as inSampleSize value.
            inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
        }

        // inSampleSize of 1 means no resizing, just copy the source
        if (inSampleSize == 1) {
            TokKnoxLog.i(TAG, "Image at %s is approximately of the desired size %d. No need to resize.",
                    source, desiredSize);

            retval = copy(context, resolver, source);
        }
        else {
            // Reuses the same options with bounds-only turned off, so this decode returns pixels
            // subsampled by inSampleSize.
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            ins = resolver.openInputStream(source);
            Bitmap bm = null;
            try {
                bm = BitmapFactory.decodeStream(ins, null, options);
                // decodeStream returns null when the data cannot be decoded, and that is raised as
                // a failure of the whole request.
                if (bm == null) {
                    throw new Exception("Image at " + source.toString() + " cannot be decoded!");
                }

                TokKnoxLog.i(TAG, "Image at %s resized from %dx%d to %dx%d", source, width, height,
                        bm.getWidth(), bm.getHeight());

                retval = export(context, bm);
            }
            finally {
                // The bitmap is recycled only after export has written it, which frees its pixel
                // memory whether export succeeded or threw.
                IOUtils.closeQuietly(ins);
                if (null != bm) {
                    bm.recycle();
                }
            }
        }

        return retval;
    }

    /**
     * Names the file from the current time in milliseconds with a -resized.png suffix. It returns
     * null rather than throwing when no temporary directory is available, and each caller turns
     * that null into an IOException.
     */
    private static File getOutputFile(Context context) throws IOException {
        File tempDir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (tempDir != null) {
            return new File(
                    tempDir,
                    String.format("%s-resized.png", String.valueOf(System.currentTimeMillis())));
        }

        return null;
    }

    /**
     * Streams the source bytes straight into the output file without decoding, so the file keeps
     * the original encoding.
     */
    private static Uri copy(Context context, ContentResolver resolver, Uri source) throws IOException {
        InputStream ins = null;
        OutputStream os = null;

        File outputFile = getOutputFile(context);
        if (outputFile == null) {
            throw new IOException("Temporary files directory not accessible!");
        }

        try {
            ins = resolver.openInputStream(source);
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
            IOUtils.copy(ins, os);
        }
        finally {
            IOUtils.closeQuietly(ins);
            IOUtils.closeQuietly(os);
        }

        return Uri.fromFile(outputFile);
    }

    private static Uri export(Context context, Bitmap bm) throws IOException {
        File outputFile = getOutputFile(context);
        if (outputFile == null) {
            throw new IOException("Temporary files directory not accessible!");
        }

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(outputFile));
            // Writes PNG at quality 100; PNG is lossless, so the quality value does not change the
            // output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        finally {
            IOUtils.closeQuietly(os);
        }

        return Uri.fromFile(outputFile);
    }
}
