/*
 * Posts an organization's wallpaper settings to adminUpdateOrg as an orgExtras JSON string
 * alongside orgId, and returns the parsed ApiResponse without checking it.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.Organization;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class UpdateWallpaperConfigRequest extends TokKnoxApiRequest<ApiResponse> {
    private static final String API_NAME = "adminUpdateOrg";

    private String orgId;
    private Organization.WallpaperConfig config;

    public UpdateWallpaperConfigRequest(@NonNull AdminSession adminSession, @NonNull String orgId, @NonNull Organization.WallpaperConfig config) {
        super(ApiResponse.class, adminSession);
        this.orgId = orgId;
        this.config = config;
    }

    @Override
    protected void buildRequest(Request.Builder builder) {
        // With no image URLs the literal {"wallpapers":{}} is sent; otherwise the config is
        // serialized through ConfigWrapper, which nests it under the same wallpapers key.
        final RequestBody formBody = new FormEncodingBuilder()
                .add("orgId", orgId)
                .add("orgExtras", config.getImageUrls().isEmpty()
                        ? "{\"wallpapers\":{}}"
                        : getGson().toJson(new ConfigWrapper(config)))
                .build();

        builder.url(serverBaseUrl + API_NAME)
                .post(formBody);
    }

    @Override
    public ApiResponse loadDataFromNetwork() throws Exception {
        // Success is not checked here; callers must inspect the returned ApiResponse.
        return getGson().fromJson(executeRequest().body().charStream(), ApiResponse.class);
    }

    /**
     * Gives the serialized config a top-level wallpapers field.
     */
    private static class ConfigWrapper {
        private final Organization.WallpaperConfig wallpapers;

        public ConfigWrapper(Organization.WallpaperConfig config) {
            wallpapers = config;
        }
    }
}
