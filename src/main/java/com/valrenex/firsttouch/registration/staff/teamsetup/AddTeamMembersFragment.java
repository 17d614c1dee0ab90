/*
 * Supplies the registering staff member as the current user when adding team members, using the
 * name and email from the registration session and the fixed role "staff".
 */
package com.valrenex.firsttouch.registration.staff.teamsetup;

import android.support.annotation.Nullable;

import com.valrenex.firsttouch.registration.model.RegistrationSession;

import org.apache.commons.lang3.StringUtils;

public class AddTeamMembersFragment extends
        com.valrenex.firsttouch.contacts.user.create.AddTeamMembersFragment {

    @Override
    @Nullable protected MemberInfo getCurrentUserInfo() {
        MemberInfo result = null;
        RegistrationSession regSession = RegistrationSession.getCurrent();
        if (regSession != null) {
            String name = String.format("%s %s", regSession.getFirstName(), regSession.getLastName());
            String email = regSession.getEmail();
            String role = "staff";
            // If the session is absent or the email or formatted name is blank, the base class's
            // own answer is returned instead.
            if (StringUtils.isNoneBlank(name, email, role)) {
                result = new MemberInfo();
                result.name = name;
                result.email = email;
                result.role = role;
            }
        }
        if (result == null) result = super.getCurrentUserInfo();
        return result;
    }

}
