/*
 * Performs one login attempt with the stored account and password via HelpBot.performLogin,
 * records the logged-in flag, and reports to the params callback. Both a failed result and a
 * thrown exception clear the flag and report an error.
 */
package com.example.HelpBot;

import com.example.HelpBot.core.HelpBotErrorCode;
import com.example.HelpBot.core.HelpBotResult;
import com.example.HelpBot.log.HBlogger;

/**
 * 执行登录并回调结果。
 */
public class LoginTask implements Runnable {
    public final HelpBot.LoginParams params;

    public LoginTask(HelpBot.LoginParams params) {
        this.params = params;
    }

    @Override
    public void run() {
        try {
            HelpBotResult result = HelpBot.performLogin(params.account, params.password);
            if (result.isSuccess()) {
                // The flag is set before the callback is notified, so the state is already updated
                // when success is reported.
                HelpBot.setLoggedIn(true);
                HelpBot.notifySuccess(params.callback, null);
            } else {
                HelpBot.setLoggedIn(false);
                // A failed result with a null code or message falls back to LOGIN_FAILED and that
                // code's own message.
                HelpBot.notifyError(
                        params.callback,
                        result.getErrorCode() != null
                                ? result.getErrorCode()
                                : HelpBotErrorCode.LOGIN_FAILED,
                        result.getErrorMessage() != null
                                ? result.getErrorMessage()
                                : HelpBotErrorCode.LOGIN_FAILED.getMessage());
            }
        } catch (Exception e) {
            // A thrown exception is reported as INTERNAL_ERROR with its message appended; a null
            // message yields the literal text "null".
            HBlogger.e("HelpBot", "login 异常", e);
            HelpBot.setLoggedIn(false);
            HelpBot.notifyError(
                    params.callback,
                    HelpBotErrorCode.INTERNAL_ERROR,
                    "登录异常: " + e.getMessage());
        }
    }
}
