/*
 * Sets or clears an organization's wallpaper. An empty Uri posts just orgId to the clear endpoint.
 * Any other Uri is decoded by loadDataFromNetwork, limited to maxEdgeLength, and written as a PNG
 * to a temp file. buildRequest then uploads that file as a multipart form together with orgId. The
 * reply is parsed into ApiResponse without a success check.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.utils.ImageUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

public class UpdateWallpaperRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String CLEAR_API_NAME = "adminClearOrgWallpaper";
    private static final String REPLACE_API_NAME = "adminSetOrgWallpaper";

    private final String orgId;
    private final ContentResolver resolver;
    private final Uri wallpaper;
    private final File tempDir;
    private final int maxEdgeLength;
    /**
     * Assigned in loadDataFromNetwork before executeRequest and read by buildRequest for the
     * upload; it stays null on the clear path, which never touches it.
     */
    private File tempFile;

    /**
     * tempDir may be null; that only fails later, and only when an image is to be uploaded.
     */
    public UpdateWallpaperRequest(@NonNull AdminSession adminSession, @NonNull String orgId, @NonNull ContentResolver resolver, @NonNull Uri wallpaper, File tempDir, int maxEdgeLength) {
        super(ApiResponse.class, adminSession);
        this.orgId = orgId;
        this.resolver = resolver;
        this.wallpaper = wallpaper;
        this.tempDir = tempDir;
        this.maxEdgeLength = maxEdgeLength;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        if (Uri.EMPTY.equals(wallpaper)) {
            final RequestBody formBody = new FormEncodingBuilder()
                    .add("orgId", orgId)
                    .build();

            builder.url(serverBaseUrl + CLEAR_API_NAME)
                    .post(formBody);
        } else {
            final RequestBody multipartBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(Headers.of("Content-Disposition", "form-data; name=\"orgId\""), RequestBody.create(null, orgId))
                    .addPart(Headers.of("Content-Disposition", String.format("form-data; name=\"file\"; filename=\"%s\"", tempFile.getName())),
                            RequestBody.create(MediaType.parse("image/png"), tempFile))
                    .build();

            builder.url(serverBaseUrl + REPLACE_API_NAME)
                    .post(multipartBody);
        }
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        if (!Uri.EMPTY.equals(wallpaper)) {
            if (tempDir == null) {
                throw new Exception("Temporary files directory unavailable");
            }

            final Bitmap bm = ImageUtils.decodeFromUri(resolver, wallpaper, maxEdgeLength);
            if (bm == null) {
                throw new Exception("Failed to decode image at " + wallpaper.toString());
            }

            FileOutputStream os = null;

            try {
                // The PNG has to be on disk before executeRequest, since the file part of the body
                // reads from tempFile.
                tempFile = new File(tempDir, "org_wallpaper");
                os = new FileOutputStream(tempFile);
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            } finally {
                // The bitmap is recycled and the stream closed even if compression throws;
                // closeQuietly swallows any close error.
                bm.recycle();
                IOUtils.closeQuietly(os);
            }
        }

        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }
}
