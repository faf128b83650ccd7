/*
 * Receives the outcome of one operation: onSuccess with its result, or onFailure with an error
 * code and message.
 */
package com.example.HelpBot.core;

/**
 * 结果回调，在主线程调用。
 */
public interface HelpBotCallback<T> {
    void onSuccess(T result);

    void onFailure(HelpBotErrorCode errorCode, String errorMessage);
}
