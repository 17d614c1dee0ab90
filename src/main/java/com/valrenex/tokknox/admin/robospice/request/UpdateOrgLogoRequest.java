/*
 * Sends an organization's logo update to the adminUpdateOrg endpoint and returns the updated
 * organization. loadDataFromNetwork first decodes the image at logoUri into the logo field, then
 * runs the request and checks the parsed reply. buildRequest reads that same field to build a
 * streaming body. The body writes orgId and then the PNG bytes as Base64, passed through a filter
 * that percent-escapes the characters a form value cannot carry raw. An empty Uri instead posts an
 * empty icon value.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ImageUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okio.Buffer;
import okio.BufferedSink;

import org.apache.commons.io.IOUtils;

public class UpdateOrgLogoRequest extends TokKnoxApiRequest<Organization> {
    private static final String API_NAME = "adminUpdateOrg";
    /**
     * Edge-length limit passed to ImageUtils.decodeFromUri when decoding the logo.
     */
    private static final int MAX_LOGO_EDGE_LENGTH = 120;

    private final String orgId;
    private final ContentResolver resolver;
    private final Uri logoUri;

    /**
     * Set only by loadDataFromNetwork and read by buildRequest, so it has to be decoded before
     * executeRequest runs; it stays null when logoUri is empty.
     */
    private Bitmap logo;

    public UpdateOrgLogoRequest(@NonNull AdminSession adminSession, @NonNull String orgId, @NonNull ContentResolver resolver, @NonNull Uri logoUri) {
        super(Organization.class, adminSession);
        this.orgId = orgId;
        this.resolver = resolver;
        this.logoUri = logoUri;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // Uri.EMPTY sends a plain form whose icon value is the empty string, with no bitmap
        // involved.
        if (Uri.EMPTY.equals(logoUri)) {
            final RequestBody formBody = new FormEncodingBuilder()
                    .add("orgId", orgId)
                    .add("icon", "")
                    .build();

            builder.url(serverBaseUrl + API_NAME)
                    .post(formBody);
        } else {
            builder.url(serverBaseUrl + API_NAME)
                    .post(new UpdateOrgLogoRequestBody(orgId, logo));
        }
    }

    @Override
    public Organization loadDataFromNetwork() throws Exception {
        try {
            if (!Uri.EMPTY.equals(logoUri)) {
                // Decoding here, ahead of executeRequest, fills the field the request body needs;
                // a null result throws before anything is sent.
                logo = ImageUtils.decodeFromUri(resolver, logoUri, MAX_LOGO_EDGE_LENGTH);
                if (logo == null) {
                    throw new Exception("Bitmap unable to be decoded");
                }
            }

            final Response response = executeRequest();
            final UpdateOrgLogoResponse result = getGson().fromJson(response.body().charStream(), UpdateOrgLogoResponse.class);
            if (!result.isSucceeded()) {
                throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
            }

            // A successful reply without an org is still reported as an error, with code 500, so
            // this method never returns null.
            if (result.org == null) {
                throw new TokKnoxApiException(API_NAME, 500, "Missing org in response");
            }

            return result.org;
        } finally {
            if (logo != null) {
                logo.recycle();
            }
        }
    }

    private static class UpdateOrgLogoResponse extends ApiResponse {
        public Organization org;
    }

    private static class UpdateOrgLogoRequestBody extends RequestBody {
        private final String orgId;
        private final Bitmap logo;

        public UpdateOrgLogoRequestBody(@NonNull String orgId, @NonNull Bitmap logo) {
            this.orgId = orgId;
            this.logo = logo;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/x-www-form-urlencoded");
        }

        /**
         * Streams the form body rather than building a String: orgId=<orgId>&icon= goes out as
         * UTF-8, then the bitmap is compressed as PNG straight into a Base64 encoder whose output
         * is escaped on its way to the sink.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final OutputStream os = sink.outputStream();

            final Buffer buffer = new Buffer();
            buffer.writeString("orgId=", Util.UTF_8);
            buffer.writeString(orgId, Util.UTF_8);
            buffer.writeString("&icon=", Util.UTF_8);

            buffer.writeTo(os);

            Base64OutputStream base64Out = null;
            try {
                // NO_CLOSE lets closing the encoder flush its final Base64 block and padding
                // without closing the sink's stream, which OkHttp owns.
                base64Out = new Base64OutputStream(new FormEncodedOutputStream(os), Base64.NO_CLOSE);
                logo.compress(Bitmap.CompressFormat.PNG, 100, base64Out);
            } finally {
                IOUtils.closeQuietly(base64Out);
            }
        }
    }

    // Percent-encodes the Base64 characters that are not safe in a form-encoded value
    private static class FormEncodedOutputStream extends FilterOutputStream {
        /**
         * Percent-encodings of '+', '/' and '=', the only Base64 characters other than letters and
         * digits.
         */
        private static final byte[] ENCODED_PLUS = {'%', '2', 'B'};
        private static final byte[] ENCODED_SLASH = {'%', '2', 'F'};
        private static final byte[] ENCODED_EQUALS = {'%', '3', 'D'};

        public FormEncodedOutputStream(OutputStream os) {
            super(os);
        }

        @Override
        public void write(int oneByte) throws IOException {
            switch (oneByte) {
                case '+':
                    super.write(ENCODED_PLUS);
                    break;

                case '/':
                    super.write(ENCODED_SLASH);
                    break;

                case '=':
                    super.write(ENCODED_EQUALS);
                    break;

                default:
                    super.write(oneByte);
            }
        }

        @Override
        public void write(@NonNull byte[] buffer, int offset, int length) throws IOException {
            // Tracks where the current run of plain bytes began; at each special character the
            // pending run is written, then the escape, and the run restarts after it. For "ab+c"
            // this writes "ab", "%2B", then "c". FilterOutputStream routes these writes back
            // through the overrides, which changes nothing because neither the runs nor the
            // escapes contain the three characters.
            int start = 0;

            for (int i = 0; i < length; ++i) {
                switch (buffer[i]) {
                    case '+':
                        if (start < i) {
                            super.write(buffer, start, i - start);
                        }

                        start = i + 1;
                        super.write(ENCODED_PLUS);
                        break;

                    case '/':
                        if (start < i) {
                            super.write(buffer, start, i - start);
                        }

                        start = i + 1;
                        super.write(ENCODED_SLASH);
                        break;

                    case '=':
                        if (start < i) {
                            super.write(buffer, start, i - start);
                        }

                        start = i + 1;
                        super.write(ENCODED_EQUALS);
                        break;
                }
            }

            // Flushes the bytes after the last special character, or the whole buffer when none
            // occurred.
            if (start < length) {
                super.write(buffer, start, length - start);
            }
        }
    }
}
