/*
 * Keeps the helpdesk state in static fields shared by every caller: the config from install, the
 * token stored by a successful performLogin, the flag from setLoggedIn and the custom meta map.
 * login hands the token and channel id to a LoginTask on its own thread, performLogin does the
 * blocking HTTP check, and notifySuccess and notifyError move callbacks onto the main looper.
 * conversationUrl reads all four fields to build the page that HelpBotActivity loads. performLogin
 * needs install to have run first, while login and conversationUrl fall back to empty strings.
 */
package com.example.HelpBot;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.example.HelpBot.core.HelpBotCallback;
import com.example.HelpBot.core.HelpBotConfig;
import com.example.HelpBot.core.HelpBotErrorCode;
import com.example.HelpBot.core.HelpBotResult;
import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 客服入口：安装配置、登录、打开会话页、更新自定义信息。
 */
public class HelpBot {
    /**
     * One client serves every login request, so connections are pooled across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * The fields are volatile because the login thread writes sToken while the main thread reads
     * these fields to build the conversation URL.
     */
    private static volatile HelpBotConfig sConfig;
    private static volatile boolean sLoggedIn;
    private static volatile String sToken = "";
    private static volatile Map<String, Object> sCustomMeta = new HashMap<>();

    /**
     * Immutable bundle of the values that login passes to LoginTask.
     */
    public static class LoginParams {
        public final String account;
        /** The helpdesk channel the token is checked against. */
        public final String password;
        public final HelpBotCallback<Void> callback;

        public LoginParams(String account, String password, HelpBotCallback<Void> callback) {
            this.account = account;
            this.password = password;
            this.callback = callback;
        }
    }

    /**
     * Replaces any earlier config; calls made after this read the new domain and channel.
     */
    public static void install(Activity activity, HelpBotConfig config) {
        sConfig = config;
    }

    /**
     * Checks the token with the helpdesk off the main thread; the callback runs on the main thread.
     */
    public static void login(String token, Map<String, Object> options, HelpBotCallback<Void> callback) {
        // Read once at call time; before install, the channel id sent is the empty string.
        String channelId = sConfig != null ? sConfig.getChannelId() : "";
        // The token fills the account slot and the channel id fills the password slot, matching
        // the order in which performLogin sends them as "token" and "channel_id".
        new Thread(new LoginTask(new LoginParams(token, channelId, callback)), "HelpBot-login").start();
    }

    /**
     * POST https://{domain}/api/v1/login {"token":..,"channel_id":..}; HTTP 200 is a success.
     */
    public static HelpBotResult performLogin(String account, String password) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("token", account);
        body.put("channel_id", password);
        Request request = new Request.Builder()
                .url("https://" + sConfig.getDomain() + "/api/v1/login")
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString()))
                .build();
        // execute() blocks and throws IOException on a network failure, leaving sToken unchanged;
        // try-with-resources closes the response on every path.
        try (Response response = CLIENT.newCall(request).execute()) {
            // Only exactly 200 counts as success; a 201 or 204 is treated as a failure.
            if (response.code() == 200) {
                // Only the token is stored here and sLoggedIn stays as it was, so conversationUrl
                // adds the token only after setLoggedIn(true).
                sToken = account;
                return HelpBotResult.success();
            }
            // A missing body becomes "", which is not JSON and takes the catch branch. For
            // example, a 401 with the body "denied" gives the LOGIN_FAILED message followed by "
            // (HTTP 401)", while a JSON body without "message" gives the plain LOGIN_FAILED
            // message.
            String text = response.body() != null ? response.body().string() : "";
            String message;
            try {
                message = new JSONObject(text).optString("message", HelpBotErrorCode.LOGIN_FAILED.getMessage());
            } catch (JSONException e) {
                message = HelpBotErrorCode.LOGIN_FAILED.getMessage() + " (HTTP " + response.code() + ")";
            }
            return HelpBotResult.failure(HelpBotErrorCode.LOGIN_FAILED, message);
        }
    }

    public static void setLoggedIn(boolean loggedIn) {
        sLoggedIn = loggedIn;
    }

    public static <T> void notifySuccess(final HelpBotCallback<T> callback, final T result) {
        // A null callback drops the result without notice; notifyError does the same.
        if (callback == null) {
            return;
        }
        // The callback is posted even when the caller is already on the main thread, so it always
        // runs in a later main-loop turn and never inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    public static void notifyError(final HelpBotCallback<?> callback, final HelpBotErrorCode errorCode, final String errorMessage) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errorCode, errorMessage);
            }
        });
    }

    public static void showConversation(Activity activity) {
        activity.startActivity(new Intent(activity, HelpBotActivity.class));
    }

    /**
     * Kept and sent with the conversation the next time it is opened.
     */
    public static void updateCustomMeta(Map<String, Object> customMeta) {
        // The map is copied, so later edits to the caller's map do not change what is sent; a null
        // map throws NullPointerException from the HashMap constructor.
        sCustomMeta = new HashMap<>(customMeta);
    }

    /**
     * https://{domain}/conversation?channel_id=..&token=..&meta=.. for the logged-in user.
     */
    static String conversationUrl() {
        HelpBotConfig config = sConfig;
        String domain = config != null ? config.getDomain() : "";
        String channelId = config != null ? config.getChannelId() : "";
        // Before setLoggedIn(true), or after setLoggedIn(false), the token parameter is empty even
        // if performLogin stored one.
        String token = sLoggedIn ? sToken : "";
        try {
            // Each parameter value is URL-encoded, but domain is used as given. For example, meta
            // {"vip":1} is serialized by Gson to {"vip":1} and sent as %7B%22vip%22%3A1%7D.
            return "https://" + domain + "/conversation?channel_id=" + URLEncoder.encode(channelId, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8")
                    + "&meta=" + URLEncoder.encode(new Gson().toJson(sCustomMeta), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
