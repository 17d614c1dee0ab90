/*
 * Base for Spice requests that builds an OkHttp Request with auth cookies and a user agent, lets
 * subclasses fill in the rest, then executes it synchronously. userAgent and serverBaseUrl stay
 * null until the service sets them through the package-private setters in addRequest. A non-2xx
 * response becomes an IOException, and Gson is created lazily once per request.
 */
package com.valrenex.tokknox.robospice;

import com.google.gson.Gson;
import com.octo.android.robospice.request.okhttp.OkHttpSpiceRequest;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all TokKnox API requests.
 *
 * All API Spice requests must use this class as the base of the request.
 */
public abstract class TokKnoxApiRequest<RESULT> extends OkHttpSpiceRequest<RESULT> {
    private static final String TAG = "TokKnoxApiRequest";
    protected final Session session;
    protected final AdminSession adminSession;
    protected String userAgent;
    protected String serverBaseUrl;
    private Gson gson;

    protected TokKnoxApiRequest(Class<RESULT> clazz) {
        super(clazz);
        // Captures the session current at construction time, not at execution time.
        session = Session.getCurrent();
        adminSession = null;
    }

    protected TokKnoxApiRequest(Class<RESULT> clazz, Session session) {
        super(clazz);
        this.session = session;
        this.adminSession = null;
    }

    protected TokKnoxApiRequest(Class<RESULT> clazz, AdminSession adminSession) {
        super(clazz);
        this.session = null;
        this.adminSession = adminSession;
    }

    protected final Request createRequest() {
        final Request.Builder reqBuilder = new Request.Builder();
        String cookiesStr = null;
        if (session != null) {
            cookiesStr = session.getAuthenticationParameters();
        }
        // Falls back to the admin session only when the user session is absent or returns null
        // parameters.
        if (cookiesStr == null && adminSession != null) {
            cookiesStr = adminSession.getAuthenticationParameters();
        }
        if (StringUtils.isNotBlank(cookiesStr)) {
            reqBuilder.addHeader("Cookie", cookiesStr);
        }

        if (StringUtils.isNotBlank(userAgent)) {
            // header() replaces any existing User-Agent value, whereas the Cookie header is added
            // with addHeader().
            reqBuilder.header("User-Agent", userAgent);
        }

        // Let sub classes further config the request
        buildRequest(reqBuilder);

        // OkHttp's build() throws if no URL has been set, so a buildRequest override must set the
        // URL, typically from serverBaseUrl.
        return reqBuilder.build();
    }

    /**
     * Default hook adds nothing; subclasses set URL, method and body here.
     */
    protected void buildRequest(Request.Builder reqBuilder) {
        return;
    }

    protected Response executeRequest() throws Exception {
        final Request request = createRequest();
        final Response response = getOkHttpClient().newCall(request).execute();
        // isSuccessful covers codes 200–299; anything else is logged and thrown, for example
        // "Unexpected HTTP GET response code 404 to URL ...".
        if (!response.isSuccessful()) {
            // Reading the body for the log consumes it before the exception is thrown.
            TokKnoxLog.e(TAG, "Response body: %s", response.body().string());
            throw new IOException(String.format(
                    "Unexpected HTTP %s response code %d to URL %s",
                    request.method(), response.code(), request.urlString()));
        }
        // On success the response body is unread, and the caller is responsible for reading and
        // closing it.
        return response;
    }

    // Package private methods
    void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    void setServerBaseUrl(String url) {
        serverBaseUrl = url;
    }

    protected Gson getGson() {
        // The lazy initialization is unsynchronized.
        if (gson == null) {
            gson = GsonFactory.obtain();
        }
        return gson;
    }

    Session getSession() {
        return session;
    }
}
