package com.valrenex.tokknox.update.robospice.model;

import com.valrenex.tokknox.robospice.model.ApiResponse;

/**
 * App update check result.
 */
public class AppUpdateStatusResult extends ApiResponse {
    /**
     * Does current version needs to be updated?
     */
    public boolean forceUpdate;

    /**
     * Can user skip upgrading at the moment?
     */
    public boolean optionalUpdate;
}
