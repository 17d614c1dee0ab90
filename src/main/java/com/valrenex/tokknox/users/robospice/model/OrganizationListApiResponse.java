/*
 * API response carrying an organization list.
 */
package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.OrganizationList;

public class OrganizationListApiResponse extends ApiResponse {

    private OrganizationList orgs;
    public OrganizationList getOrgs() {
        // Never returns null: when no list was set, each call returns a new OrganizationList.
        return orgs == null ? new OrganizationList() : orgs;
    }
}
