/*
 * API response envelope carrying a groups list in a public field.
 */
package com.valrenex.tokknox.users.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.users.model.GroupsList;

public class GroupsListResponse extends ApiResponse {

    public GroupsList groups;
}
