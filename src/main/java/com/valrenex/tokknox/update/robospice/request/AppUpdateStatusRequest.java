/*
 * Asks the backend whether the installed app version must or may be updated. The constructor reads
 * the package's versionName once. buildRequest posts that version with a fixed device value to the
 * checkUpdate endpoint, and loadDataFromNetwork parses the JSON reply into an
 * AppUpdateStatusResult.
 */
package com.valrenex.tokknox.update.robospice.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.update.robospice.model.AppUpdateStatusResult;
import com.valrenex.tokknox.users.model.Session;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

public class AppUpdateStatusRequest extends TokKnoxApiRequest<AppUpdateStatusResult> {
    private static final String API_NAME = "checkUpdate";
    private String version;


    public AppUpdateStatusRequest(Context context) {
        // The update check is sent with no session.
        super(AppUpdateStatusResult.class, (Session) null);

        String version = null;

        // If the lookup throws NameNotFoundException, the version field stays null.
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        this.version = version;
    }


    @Override
    protected void buildRequest(Request.Builder builder) {
        RequestBody formBody = new FormEncodingBuilder()
                .add("version", this.version)
                .add("device", "android")
                .build();

        // The endpoint name is appended directly to serverBaseUrl, so serverBaseUrl must already
        // end with any separator the path needs.
        builder.url(this.serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public AppUpdateStatusResult loadDataFromNetwork() throws Exception {
        Response response = executeRequest();

        AppUpdateStatusResult r = getGson().fromJson(response.body().charStream(), AppUpdateStatusResult.class);

        // A reply that parses but reports failure is turned into a TokKnoxApiException carrying
        // the server's error code and message.
        if (!r.isSucceeded()) {
            throw new TokKnoxApiException(API_NAME, r.errorCode, r.errorMessage);
        }

        return r;
    }
}
