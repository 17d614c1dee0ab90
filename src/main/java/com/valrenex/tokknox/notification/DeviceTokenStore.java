package com.valrenex.tokknox.notification;

/**
 * Supplies a device token, which may throw, plus the app's identifier and version.
 */
public interface DeviceTokenStore {

    public String getToken() throws Exception;

    public String getAppId();

    public String getAppVersion();

}
