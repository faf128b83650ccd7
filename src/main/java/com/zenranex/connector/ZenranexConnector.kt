/*
 * Bridges the connector interface to ZySDK. Calls from the game are forwarded to ZySDK, and
 * ZySDK's results come back through the nested ZyCallback, which either reports straight to the
 * ConnectorListener or hands off to the inherited server calls. Login runs ZySDK.login, whose
 * loginSuccess passes uid and session to connectorLogin; a LoginResponse with code "1" then marks
 * the user as logged in and reports success. Payment first creates an order on the server from the
 * stored params, then onCreateOrderResponse starts ZySDK.pay, and paySuccess reports the saved
 * orderId.
 */
package com.zenranex.connector

import android.app.Activity
import android.os.Bundle
import com.zenranex.connector.base.ConnectorListener
import com.zenranex.connector.domestic.DomesticConnector
import com.zenranex.connector.domestic.http.request.BaseLoginReq
import com.zenranex.connector.domestic.http.request.BaseOrderReq
import com.zenranex.connector.domestic.http.response.BaseOrderRps
import com.zenranex.connector.domestic.http.response.LoginResponse
import com.zenranex.core.GameMap
import com.zenranex.core.utils.getMetaData
import com.zenranex.zhuoyue.ZySDK
import com.zenranex.zhuoyue.ZySDKListener
import com.zenranex.zhuoyue.model.data.AppInfo
import kotlin.system.exitProcess

class ZenranexConnector(private val activity: Activity, private val listener: ConnectorListener): DomesticConnector(activity) {
    private var appId = ""
    /**
     * Set only by a login response with code "1" and not cleared in this class; while it is null,
     * onResume and onPause skip reporting to ZySDK.
     */
    private var loginResponse: LoginResponse? = null
    private var payParams: Map<String,String>? = null
    /**
     * Overwritten on each successful order creation, so paySuccess reports the most recent order;
     * after two pay calls, only the second order id is reported.
     */
    private var orderId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appId = getMetaData(activity, "app_id")
    }

    override fun init() {
        super.init()
        val appKey = getMetaData(activity, "app_key")
        // Sandbox is on only when the meta-data value is exactly "true"; any other value, such as
        // "TRUE" or "1", gives false.
        val sandbox = getMetaData(activity,"mock_recharge") == "true"
        val appInfo = AppInfo(appId, appKey, gameId, channelId)
        ZySDK.init(debug, sandbox, appInfo, activity, ZyCallback(this))
    }

    override fun login() {
        super.login()
        ZySDK.login()
    }

    override fun pay(params: Map<String, String>) {
        super.pay(params)
        payParams = params
        connectorCreateOrder(params, BaseOrderReq())
    }

    override fun exit() {
        super.exit()
        ZySDK.exit()
    }

    override fun onCreateOrderResponse(json: String, response: BaseOrderRps) {
        super.onCreateOrderResponse(json, response)
        if (response.code == "1") {
            // A params map without the product id key sends an empty product id to ZySDK.pay.
            val productId = payParams?.get(GameMap.PRODUCT_ID) ?: ""
            orderId = response.order
            ZySDK.pay(productId, orderId)
        } else {
            // An order reply with any code other than "1" never reaches ZySDK, and the game gets a
            // failure with an empty order id.
            listener.onPayFailed("")
        }
    }

    override fun onLoginResponse(response: LoginResponse) {
        super.onLoginResponse(response)
        if (response.code == "1") {
            loginResponse = response
            //对渠道自己report, 其他在下面的onResume和onPause方法中做了。
            ZySDK.reportResume(userId, response.identity, response.idnum)
            listener.onLoginSuccess(channelId, userId, sessionId, null)
        } else {
            listener.onLoginFailed(channelId, null)
        }
    }

    override fun logout() {
        super.logout()
        ZySDK.logout()
    }

    override fun onResume() {
        super.onResume()
        loginResponse?.let { ZySDK.reportResume(userId, it.identity, it.idnum) }
    }

    override fun onPause() {
        super.onPause()
        loginResponse?.let { ZySDK.reportPause(userId, it.identity, it.idnum) }
    }

    class ZyCallback(private val connector: ZenranexConnector) : ZySDKListener{
        override fun exitSuccess() {
            // Ends the process at once with status 0 when ZySDK reports a finished exit.
            exitProcess(0)
        }

        override fun initSuccess() {
            connector.connectorLog("${connector.channel} initSuccess")
            connector.listener.onInitSuccess(connector.channelId)
        }

        override fun loginSuccess(uid: String, session: String) {
            connector.connectorLog("${connector.channel} loginSuccess uid $uid")
            // Hands uid and session to the inherited server login, together with the appId read in
            // onCreate.
            connector.connectorLogin(uid, connector.appId, session, BaseLoginReq())
        }

        override fun logoutSuccess() {
            connector.listener.onLogoutSuccess()
        }

        override fun payFailed() {
            connector.connectorLog("${connector.channel} payFailed")
            connector.listener.onPayFailed("")
        }

        override fun paySuccess() {
            connector.connectorLog("${connector.channel} paySuccess")
            connector.listener.onPaySuccess(connector.orderId)
        }
    }
}
