package com.valrenex.tokknox.media;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.gson.GsonFactory;
import com.valrenex.tokknox.network.HttpClientFactory;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.UserAgentGenerator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ThumbnailDownloader extends BaseImageDownloader {

    private OkHttpClient httpClient = HttpClientFactory.get();
    private String userAgent;
    
    public ThumbnailDownloader(Context context) {
        super(context);
        // Computed once per downloader and sent on every request.
        this.userAgent = UserAgentGenerator.generate(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException  {
        Request.Builder builder = new Request.Builder();
        InputStream ret;

        if (imageUri.startsWith("tokknox://user/")) {
            // user avatar urls are in the format "tokknox://user/user-id"
            RequestBody form = new FormEncodingBuilder()
                .add("userId", imageUri.substring(imageUri.lastIndexOf('/') + 1))
                .add("returnPicture", "true")
                .build();

            builder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "getUserInfo").post(form);

        } else if (StringUtils.startsWithIgnoreCase(imageUri, "tokknox://group/")) {
            // group avatar urls are in the format "tokknox://group/group-id"
            RequestBody form = new FormEncodingBuilder()
                .add("groupId", imageUri.substring(imageUri.lastIndexOf('/') + 1))
                .build();

            // The group prefix is matched ignoring case, both here and when the reply is decoded.
            builder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "getGroupInfo").post(form);

        } else if (imageUri.startsWith("tokknox://thumbnail/")) {
            // our own stuff is in the format "tokknox://thumbnail/filename.png"
            String url = String.format("%sgetFile?fileName=%s",
                context.getResources().getString(R.string.appconfig_server_base_url),
                Uri.encode(imageUri.substring(imageUri.lastIndexOf('/') + 1)));

            // This is the only GET request. The file name is URI-encoded into the query, so "a
            // b.png" becomes fileName=a%20b.png.
            builder.url(url);
		} else if(imageUri.startsWith("tokknox://org/")) {
		    // orgIds is sent as a one-element JSON array string; for example, id x becomes ["x"].
		    RequestBody form = new FormEncodingBuilder()
		        .add("orgIds", String.format("[\"%s\"]", imageUri.substring(imageUri.lastIndexOf('/') + 1)))
                .add("returnIcon", "true")
                .build();
		    builder.url(context.getResources().getString(R.string.appconfig_server_base_url) + "queryOrgs").post(form);
        } else if(StringUtils.startsWithIgnoreCase(imageUri, "file://")) {
        	return new BufferedInputStream(new FileInputStream(imageUri.substring("file://".length())));
		} else  {
            throw new UnsupportedOperationException("Unsupported image URI!");
        }

        builder.header("User-Agent", this.userAgent);

        Session current = Session.getCurrent();
    
        // A Cookie header is added only when there is a current session and it has authentication
        // parameters.
        if(null != current) {
            String cookies = current.getAuthenticationParameters();
            if(null != cookies) {
                builder.header("Cookie", cookies);
            }
        } 
        
        // execute blocks until the response arrives.
        Response response = this.httpClient.newCall(builder.build()).execute();
        
        if (response.isSuccessful()) {
            if (imageUri.startsWith("tokknox://thumbnail/")) {
                // The body stream is returned unread, so closing it is left to the caller.
                ret = response.body().byteStream();
            } else if (imageUri.startsWith("tokknox://user/")) {
                // response contains a base64 encoded user avatar
                UserAvatarResponse userInfo = GsonFactory.obtain().fromJson(response.body().charStream(), UserAvatarResponse.class);
                if (userInfo.profilePicture != null) {
                    ret = new ByteArrayInputStream(Base64.decode(userInfo.profilePicture, Base64.DEFAULT));
                } else {
                     ret = context.getResources().openRawResource(R.drawable.default_user_avatar_large); 
                }
            } else if (StringUtils.startsWithIgnoreCase(imageUri, "tokknox://group/")) {
                // contains base64 encoded group avatar
                GroupAvatarResponse groupInfo = GsonFactory.obtain().fromJson(response.body().charStream(), GroupAvatarResponse.class);
               
                // A blank picture, or one equal (ignoring case) to the marker string, counts as no
                // picture and falls back to the default group avatar.
                if(StringUtils.isNotBlank(groupInfo.profilePicture) && !StringUtils.equalsIgnoreCase("__NO_GROUP_PROFILE_PICTURE__", groupInfo.profilePicture)) {
                    ret = new ByteArrayInputStream(Base64.decode(groupInfo.profilePicture, Base64.DEFAULT));
                } else {
                    ret = context.getResources().openRawResource(R.drawable.default_group_avatar_large); 
                }
            } else {
                // Only org URIs reach this branch, because file URIs have already returned and
                // unknown URIs have thrown.
                OrgIconResponse orgIconInfo = GsonFactory.obtain().fromJson(response.body().charStream(), OrgIconResponse.class);
                if(null != orgIconInfo.orgs && orgIconInfo.orgs.size() > 0) {
                    // Only the first organization in the reply is used.
                    String icon = orgIconInfo.orgs.get(0).icon;
                    if(null != icon) {
                        ret = new ByteArrayInputStream(Base64.decode(icon, Base64.DEFAULT));
                    } else {
                        ret = context.getResources().openRawResource(R.drawable.ic_launcher);
                    }
                } else {
                    ret = context.getResources().openRawResource(R.drawable.ic_launcher);
                }
            }
        } else {
            // The body is closed before throwing, so the connection is not left open.
            response.body().close();
            throw new IOException("Unexpected response code " + response);
        }
        
        return ret;
    }

	/**
	 * Gson fills these fields by JSON name and ignores any other fields in the reply.
	 */
	private static class OrgIconResponse {
        List<OrgData> orgs; 
        
        private static class OrgData {
            public String icon;
        }
    }


    private static class GroupAvatarResponse {
        public String profilePicture;
    }

    private static class UserAvatarResponse {
        public String profilePicture;
    }
}
