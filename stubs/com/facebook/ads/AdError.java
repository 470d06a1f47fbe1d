package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network {@code AdError}, not the real SDK: a code and a
 * message, with the two errors the stand-in loader can answer.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final int LOAD_TOO_FREQUENTLY_ERROR_CODE = 1002;

    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No fill");
    public static final AdError LOAD_TOO_FREQUENTLY =
            new AdError(LOAD_TOO_FREQUENTLY_ERROR_CODE, "Ad was re-loaded too frequently");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
