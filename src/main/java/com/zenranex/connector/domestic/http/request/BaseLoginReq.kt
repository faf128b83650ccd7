package com.zenranex.connector.domestic.http.request

import com.zenranex.core.http.request.BaseRequest

/**
 * Connector login check (method 201): token is the channel session, sdkappid the channel app id.
 */
open class BaseLoginReq : BaseRequest() {
    var uid: String = ""
    var token: String = ""
    var sdkappid: String = ""
    var channel: String = ""
    var channelid: String = ""
}
