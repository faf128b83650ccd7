/*
 * A stand-in for the QQ sign-in SDK's listener (com.tencent.tauth), which is not served by any
 * registry. Only the members this SDK's code overrides.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
