/*
 * A stand-in for the QQ sign-in SDK (com.tencent.tauth.Tencent), which is not served by any
 * registry. It opens no QQ app: login() answers at once, on the main thread, with an access token
 * made for the given app id ("qq-<appId>-<random>"), so the code goes on to its third-party login.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            String random = UUID.randomUUID().toString();
            response.put("openid", "openid-" + appId + "-" + random);
            response.put("access_token", "qq-" + appId + "-" + random);
            response.put("expires_in", "7776000");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    /**
     * Nothing is pending here, since login() answers directly.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
