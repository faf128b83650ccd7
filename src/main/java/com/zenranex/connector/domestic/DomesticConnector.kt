/*
 * Extends BaseConnector with two calls to the entrance URL: connectorLogin sends the channel's
 * login under method 201, and connectorCreateOrder sends a pay map under method 202. Both go
 * through one lazily created BaseHttpClient and get their reply on the main thread. Gson parses
 * each reply into a default object when the text is empty or not JSON. A successful login stores
 * userId and sessionId, which later orders read, so an order sent before that carries empty
 * strings.
 */
package com.zenranex.connector.domestic

import android.app.Activity
import com.google.gson.Gson
import com.zenranex.connector.base.BaseConnector
import com.zenranex.connector.domestic.http.request.BaseLoginReq
import com.zenranex.connector.domestic.http.request.BaseOrderReq
import com.zenranex.connector.domestic.http.response.BaseOrderRps
import com.zenranex.connector.domestic.http.response.LoginResponse
import com.zenranex.core.GameMap
import com.zenranex.core.http.BaseHttpClient

/**
 * Checks the channel login and creates orders at the connector entrance, signed with the game's
 * id and key.
 */
open class DomesticConnector(activity: Activity) : BaseConnector(activity) {
    /**
     * Set only by onLoginResponse on code "1"; a failed login keeps the previous values.
     */
    protected var userId = ""
    protected var sessionId = ""
    private val gson = Gson()

    /**
     * Lazy because gameId, gameKey and version are only read in onCreate.
     */
    private val httpClient by lazy { BaseHttpClient(gson, version, gameId, gameKey) }

    /**
     * Evaluated on each read, so the base class's debug flag picks the test or live host at call
     * time.
     */
    private val entranceUrl: String
        get() = if (debug) "https://testconnector.gamesdk.example/client/entrance"
        else "https://connector.gamesdk.example/client/entrance"

    fun connectorLogin(uid: String, appId: String, session: String, req: BaseLoginReq) {
        req.uid = uid
        req.token = session
        req.sdkappid = appId
        req.channel = channel
        req.channelid = channelId
        httpClient.doGetAsync(entranceUrl, "201", req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                val response = try {
                    // An empty reply from BaseHttpClient makes Gson return null, and malformed
                    // text throws; both fall back to a default LoginResponse whose code is "",
                    // which onLoginResponse ignores.
                    gson.fromJson(string, LoginResponse::class.java) ?: LoginResponse()
                } catch (e: Exception) {
                    LoginResponse()
                }
                onLoginResponse(response)
            }
        })
    }

    fun connectorCreateOrder(params: Map<String, String>, req: BaseOrderReq) {
        req.userid = userId
        req.sessionid = sessionId
        req.channel = channel
        req.channelid = channelId
        // Without a "product_id" key, productid is sent as ""; params always holds the whole map
        // as JSON, product_id included.
        req.productid = params[GameMap.PRODUCT_ID] ?: ""
        req.params = gson.toJson(params)
        httpClient.doGetAsync(entranceUrl, "202", req, object : BaseHttpClient.RequestCallback {
            override fun onUiThreadResponse(string: String) {
                val response = try {
                    gson.fromJson(string, BaseOrderRps::class.java) ?: BaseOrderRps()
                } catch (e: Exception) {
                    BaseOrderRps()
                }
                // The raw text is passed along with the parsed form, so overrides can read fields
                // that BaseOrderRps does not declare.
                onCreateOrderResponse(string, response)
            }
        })
    }

    open fun onLoginResponse(response: LoginResponse) {
        // Only code "1" updates the ids, so a "0" or "5" answer leaves them unchanged; overrides
        // must call super to keep them updated.
        if (response.code == "1") {
            userId = response.userid
            sessionId = response.sessionid
        }
    }

    open fun onCreateOrderResponse(json: String, response: BaseOrderRps) {
        connectorLog("onCreateOrderResponse $json")
    }
}
