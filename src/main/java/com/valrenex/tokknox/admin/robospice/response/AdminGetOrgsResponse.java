/*
 * Gson model for the admin organizations list, exposing each org's id, name and parent flag.
 */
package com.valrenex.tokknox.admin.robospice.response;

import android.support.annotation.NonNull;

import com.valrenex.tokknox.robospice.model.ApiResponse;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AdminGetOrgsResponse extends ApiResponse {
    private List<Org> orgs;

    @NonNull
    public List<Org> getOrgs() {
        // A missing orgs array yields an empty list, never null.
        return orgs != null ? orgs : Collections.<Org>emptyList();
    }

    public static class Org {
        private String id;
        private String name;
        private String isParent;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * isParent is a string; only exactly "1" gives true, while null or any other value gives
         * false.
         */
        public boolean isParentOrg() {
            return StringUtils.equals("1", isParent);
        }
    }
}
