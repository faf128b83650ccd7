/*
 * Failure kinds, each with a fixed user-facing message; performLogin uses LOGIN_FAILED's message
 * as its default and fallback text.
 */
package com.example.HelpBot.core;

public enum HelpBotErrorCode {
    LOGIN_FAILED("登录失败"),
    INTERNAL_ERROR("内部错误");

    private final String message;

    HelpBotErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
