/*
 * Logs an admin in with email and password and, on success, pulls the session cookie out of the
 * reply's Set-Cookie headers. The cookie is returned as authParams in a Result, beside the email.
 * A custom retry policy retries up to three times, 2.5 seconds apart, but stops at once when the
 * server reports an incorrect password.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;
import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeader;

public class AdminLoginRequest extends TokKnoxApiRequest<AdminLoginRequest.Result> {
    private static final String API_NAME = "adminLogin";
    private static final String CONNECTION_ID_NAME = "connect.sid";

    private final String email;
    private final String password;

    public AdminLoginRequest(@NonNull String email, @NonNull String password) {
        // No session exists before login, so a null session goes to the base class.
        super(Result.class, (AdminSession)null);
        this.email = email;
        this.password = password;
        // Each instance gets its own policy, because the policy keeps mutable counters.
        this.setRetryPolicy(new AdminLoginRequest.LoginRequestRetryPolicy());
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = (new FormEncodingBuilder()).add("email", this.email).add("password", this.password).build();
        builder.url(this.serverBaseUrl + "adminLogin").post(formBody);
    }

    @Override
    public Result loadDataFromNetwork() throws Exception {
        Response response = this.executeRequest();
        ApiResponse result = this.getGson().fromJson(response.body().charStream(), ApiResponse.class);
        // The thrown exception carries the server's message, which LoginRequestRetryPolicy
        // compares against the wrong-password text.
        if(!result.isSucceeded()) {
            throw new TokKnoxApiException("adminLogin", result.errorCode, result.errorMessage);
        } else {
            List<String> cookies = response.headers("Set-Cookie");
            String connectionId = getConnectionId(cookies);
            // A successful reply without a connect.sid cookie still counts as a failure and is
            // raised with code 500.
            if(connectionId == null) {
                throw new TokKnoxApiException("adminLogin", 500, "Missing cookies in API response");
            } else {
                Result loginResult = new Result();
                loginResult.email = this.email;
                loginResult.authParams = connectionId;
                return loginResult;
            }
        }
    }

    /**
     * Walks the Set-Cookie values in order and stops at the first one holding an element named
     * connect.sid, compared without regard to case. A value that fails to parse is skipped and the
     * next one is tried. For "connect.sid=abc; Path=/" the result is "connect.sid=abc". A null
     * list, or no match, gives null.
     */
    private static String getConnectionId(List<String> cookies) {
        String id = null;
        if(cookies != null) {
            int numCookies = cookies.size();

            for(int index = 0; id == null && index < numCookies; ++index) {
                String header = cookies.get(index);
                BasicHeader setCookieHdr = new BasicHeader("Set-Cookie", header);

                try {
                    HeaderElement[] elements = setCookieHdr.getElements();
                    if(elements != null) {
                        for(HeaderElement ele : elements) {
                            if("connect.sid".equalsIgnoreCase(ele.getName())) {
                                id = ele.getValue();
                                break;
                            }
                        }
                    }
                } catch (ParseException parseException) {
                    parseException.printStackTrace();
                }
            }
        }

        return id != null?"connect.sid=" + id:null;
    }

    private static class LoginRequestRetryPolicy implements RetryPolicy {
        private int retryCount = 3;
        private long delayBeforeRetry = 2500L;

        private LoginRequestRetryPolicy() {
        }

        @Override
        public void retry(SpiceException e) {
            // Any error other than a TokKnoxApiException whose message is "Incorrect Password" (in
            // any case) uses up one retry, and so does a null exception.
            boolean retry = true;
            if(e != null) {
                Throwable cause = e.getCause();
                if(cause != null && cause instanceof TokKnoxApiException) {
                    TokKnoxApiException ex = (TokKnoxApiException)cause;
                    if(StringUtils.equalsIgnoreCase(ex.getErrorMessage(), "Incorrect Password")) {
                        retry = false;
                    }
                }
            }

            if(retry) {
                --this.retryCount;
            } else {
                this.retryCount = 0;
                this.delayBeforeRetry = 0L;
            }

        }

        @Override
        public long getDelayBeforeRetry() {
            return this.delayBeforeRetry;
        }

        @Override
        public int getRetryCount() {
            return this.retryCount;
        }
    }

    public static class Result {
        public String email;
        public String authParams;

        public Result() {
        }
    }
}
