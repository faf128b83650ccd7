/*
 * Immutable outcome of a blocking call such as performLogin, created only through success() or
 * failure(). A success carries a null code and message, so callers check isSuccess before reading
 * them; a failure carries whatever code and message it was given.
 */
package com.example.HelpBot.core;

public class HelpBotResult {
    private final boolean success;
    private final HelpBotErrorCode errorCode;
    private final String errorMessage;

    private HelpBotResult(boolean success, HelpBotErrorCode errorCode, String errorMessage) {
        this.success = success;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static HelpBotResult success() {
        return new HelpBotResult(true, null, null);
    }

    public static HelpBotResult failure(HelpBotErrorCode errorCode, String errorMessage) {
        return new HelpBotResult(false, errorCode, errorMessage);
    }

    public boolean isSuccess() {
        return success;
    }

    public HelpBotErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
