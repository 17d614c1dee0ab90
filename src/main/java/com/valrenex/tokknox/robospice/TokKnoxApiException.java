/*
 * Checked exception naming a failed API, optionally with a numeric error code and message, all of
 * which getMessage formats into one line.
 */
package com.valrenex.tokknox.robospice;

import java.util.Locale;

public class TokKnoxApiException extends Exception {
    private static final long serialVersionUID = 1l;

    private String apiName;
    private int errorCode;
    private String errorMessage;

    /**
     * Leaves the code at 0 and the message null, so getMessage prints "Error code: 0, error
     * message: null".
     */
    public TokKnoxApiException(String apiName) {
        this.apiName = apiName;
    }

    public TokKnoxApiException(String apiName, int errorCode, String errorMessage) {
        this.apiName = apiName;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getApiName() {
        return apiName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "API %s failed. Error code: %d, error message: %s",
                apiName, errorCode, errorMessage);
    }
}
