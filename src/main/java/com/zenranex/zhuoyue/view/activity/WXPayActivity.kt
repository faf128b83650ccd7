/*
 * Receives the WeChat SDK payment result and reports it to RechargeActivity through a boolean
 * extra. onCreate registers the app ID read from metadata and passes its launch intent to the SDK,
 * which calls back onResp on this instance. That callback always opens RechargeActivity and then
 * finishes, whether or not the payment succeeded.
 */
package com.zenranex.zhuoyue.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.model.WX_APP_ID_KEY
import com.zenranex.zhuoyue.model.zyLog
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付
 */
internal class WXPayActivity : Activity(), IWXAPIEventHandler {

    /**
     * Kept as a field but used only inside onCreate; the safe calls guard the nullable type.
     */
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val wxAppId = getMetaData(WX_APP_ID_KEY)
        api = WXAPIFactory.createWXAPI(this, wxAppId)
        api?.registerApp(wxAppId)
        // Leads to onReq or onResp being called on this activity with the decoded payload.
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        zyLog("WXPayActivity onReq")
    }

    override fun onResp(resp: BaseResp) {
        zyLog("WXPayActivity onResp ${resp.errCode}")
        val intent =
                Intent(this, RechargeActivity::class.java).apply {
                    // Only errCode 0 counts as success. On failure the SDK's error string is also
                    // shown as a toast.
                    if (0 == resp.errCode) {
                        putExtra("wxPaySuccess", true)
                    } else {
                        putExtra("wxPaySuccess", false)
                        Toast.makeText(this@WXPayActivity, resp.errStr, Toast.LENGTH_SHORT).show()
                    }
                }
        startActivity(intent)
        // Finishing after the start means back navigation from RechargeActivity does not return
        // here.
        finish()
    }
}
