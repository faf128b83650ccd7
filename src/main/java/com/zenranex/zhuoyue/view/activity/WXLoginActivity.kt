/*
 * Handles the result of a WeChat SDK login request and forwards the resulting auth code to the
 * screen that started the flow. On creation the activity registers the app ID from metadata and
 * hands its launch intent to the SDK. The SDK then calls onReq or onResp on this same instance.
 * onResp picks the target screen from the shared action value, pulls the code out of a successful
 * response, starts that screen and finishes.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.model.WX_APP_ID_KEY
import com.zenranex.zhuoyue.model.zyLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.json.JSONObject

/**
 * 微信登录
 */
internal class WXLoginActivity : Activity(), IWXAPIEventHandler {

    /**
     * Created on first use and shared by the logging in onReq and the JSON conversion in onResp.
     */
    private val gson by lazy { Gson() }

    companion object {

        /**
         * Static and mutable, so every instance sees the last value written. "1" routes the result
         * to LoginFragmentActivity and any other value routes it to PersonalCenterActivity. It
         * must be set before the SDK delivers its response.
         */
        var action: String = "1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = getMetaData(WX_APP_ID_KEY)
        val api = WXAPIFactory.createWXAPI(this, appId)
        api.registerApp(appId)
        // Dispatches the intent's payload to onReq or onResp on this activity.
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        zyLog("WXLoginActivity-onReq ${gson.toJson(req)}")
    }

    override fun onResp(resp: BaseResp) {
        val loginIntent: Intent =
                if (action == "1") {
                    Intent(this, LoginFragmentActivity::class.java)
                } else {
                    Intent(this, PersonalCenterActivity::class.java)
                }
        var authCode = ""
        try {
            // Gson serializes the runtime class of resp, so subclass fields such as the auth code
            // appear in the JSON.
            val json = gson.toJson(resp)
            zyLog("WXLoginActivity-onResp $json")

            // errCode 0 is the only case that reads a code; any other value leaves authCode empty.
            if (0 == resp.errCode) {
                // getString throws if the JSON has no "code" key; the catch below keeps authCode
                // as the empty string.
                authCode = JSONObject(json).getString("code")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The extra is always present, and an empty string means no code was obtained.
        loginIntent.putExtra("code", authCode)
        startActivity(loginIntent)
        // Finishing removes this pass-through screen from the back stack once the result has been
        // forwarded.
        finish()
    }
}
