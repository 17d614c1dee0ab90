/*
 * Sends one user's full profile for an org to the admin add-users endpoint and returns the first
 * user the server sends back. Callers fill a Builder, which keeps the session, org id, email and
 * role from its constructor plus optional profile fields, and whose build() packs every field into
 * one ordered string. The request then posts that string with the org id and a flag saying whether
 * a password was supplied. A failure flag or an empty user list both end in a TokKnoxApiException.
 */
package com.valrenex.tokknox.admin.robospice.request;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.admin.model.AdminSession;
import com.valrenex.tokknox.robospice.TokKnoxApiException;
import com.valrenex.tokknox.robospice.TokKnoxApiRequest;
import com.valrenex.tokknox.users.model.User;
import com.valrenex.tokknox.users.robospice.model.UsersListResponse;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Adds or updates one user in an org; the whole profile travels as a single comma-joined field
 * (quoted CSV-style where a value needs it), and the request is only built through Builder.
 */
public class AddOrgUserRequest extends TokKnoxApiRequest<User>
{
    private static final String API_NAME = "adminAddOrgUsers";

    private String orgId;
    private String userProfile;
    private boolean updatePassword;

    /**
     * Private, so Builder.build() is the only way to create this request, and userProfile always
     * follows the Builder's field order.
     */
    private AddOrgUserRequest(@NonNull AdminSession session, @NonNull String orgId, @NonNull String userProfile, boolean updatePassword)
    {
        super(User.class, session);
        this.orgId = orgId;
        this.userProfile = userProfile;
        this.updatePassword = updatePassword;
    }

    @Override
    protected void buildRequest(Request.Builder builder)
    {
        RequestBody formBody = new FormEncodingBuilder()
                .add("orgId", orgId)
                .add("userProfile", userProfile)
                .add("updatePassword", Boolean.toString(updatePassword))
                .build();

        builder.url(serverBaseUrl + API_NAME).post(formBody);
    }

    @Override
    public User loadDataFromNetwork() throws Exception
    {
        Response response = executeRequest();
        UsersListResponse result = getGson().fromJson(response.body().charStream(), UsersListResponse.class);

        // The checks run in order. An API failure keeps the server's own code and message, and an
        // absent or empty list then becomes a 500-coded error. Only users[0] is returned; any
        // further users are ignored.
        if (!result.isSucceeded())
            throw new TokKnoxApiException(API_NAME, result.errorCode, result.errorMessage);
        else if (result.users==null || result.users.size() <= 0)
            throw new TokKnoxApiException(API_NAME, 500, "Missing user in response");
        else
            return result.users.get(0);
    }

    /**
     * Each setter overwrites its earlier value and returns the same builder for chaining, and
     * build() may follow any subset of the setters.
     */
    public static class Builder
    {
        private AdminSession session;
        private String orgId;
        private String email;
        private String password;
        private String mobilePhone;
        private String homePhone;
        private String workPhone;
        private String address;
        private String firstName;
        private String lastName;
        private String dateOfBirth;
        private String playerNumber;
        private String alternateEmail;
        private String alternatePhone;
        private String role;

        /**
         * Only password() sets this, so it stays false when that setter is never called.
         */
        private boolean updatePassword;

        public Builder(@NonNull AdminSession session, @NonNull String orgId, @NonNull String email, @NonNull String role)
        {
            this.session = session;
            this.orgId = orgId;
            this.email = email;
            this.role = role;
        }

        /**
         * Null, empty or whitespace input is still stored but clears updatePassword; e.g.
         * password("  ") puts the two spaces into the profile while updatePassword stays false.
         */
        public Builder password(String password)
        {
            this.password = password;
            updatePassword = StringUtils.isNotBlank(this.password);
            return this;
        }

        public Builder mobilePhone(String phone)
        {
            mobilePhone = phone;
            return this;
        }

        public Builder homePhone(String phone)
        {
            homePhone = phone;
            return this;
        }

        public Builder workPhone(String phone)
        {
            workPhone = phone;
            return this;
        }

        public Builder address(String address)
        {
            this.address = address;
            return this;
        }

        public Builder firstName(String name)
        {
            firstName = name;
            return this;
        }

        public Builder lastName(String name)
        {
            lastName = name;
            return this;
        }

        public Builder dateOfBirth(String dob)
        {
            dateOfBirth = dob;
            return this;
        }

        public Builder playerNumber(String number)
        {
            playerNumber = number;
            return this;
        }

        public Builder alternateEmail(String email)
        {
            alternateEmail = email;
            return this;
        }

        public Builder alternatePhone(String phone)
        {
            alternatePhone = phone;
            return this;
        }

        public AddOrgUserRequest build()
        {
            // Each value is quoted CSV-style when it holds a comma or a quote, so it can't shift the
            // later fields.
            StringBuilder sb = new StringBuilder();
            // Exactly thirteen fields, in fixed order: email, password, mobile, home and work
            // phone, address, first and last name, date of birth, player number, alternate phone,
            // alternate email, then role. Alternate phone comes before alternate email here, the
            // reverse of the setter order. Unset optional fields become empty strings, so with
            // only email "x" and role "r" the profile is "x,,,,,,,,,,,,r": the email, eleven empty
            // slots and the role.
            sb.append(StringEscapeUtils.escapeCsv(email))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(password != null ? password : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(mobilePhone != null ? mobilePhone : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(homePhone != null ? homePhone : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(workPhone != null ? workPhone : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(address != null ? address : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(firstName != null ? firstName : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(lastName != null ? lastName : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(dateOfBirth != null ? dateOfBirth : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(playerNumber != null ? playerNumber : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(alternatePhone != null ? alternatePhone : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(alternateEmail != null ? alternateEmail : ""))
                    .append(',')
                    .append(StringEscapeUtils.escapeCsv(role));

            // The password flag travels beside the profile string and comes from the last
            // password() call.
            return new AddOrgUserRequest(session, orgId, sb.toString(), updatePassword);
        }
    }
}
