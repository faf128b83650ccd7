package com.zenranex.connector.domestic.http.request

import com.zenranex.core.http.request.BaseRequest

/**
 * Connector order creation (method 202): params is the game's whole pay map as JSON text.
 */
open class BaseOrderReq : BaseRequest() {
    var userid: String = ""
    var sessionid: String = ""
    var channel: String = ""
    var channelid: String = ""
    var productid: String = ""
    var params: String = ""
}
