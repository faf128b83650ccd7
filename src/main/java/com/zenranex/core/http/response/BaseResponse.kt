package com.zenranex.core.http.response

/**
 * Every answer carries code ("1" success, "0" failure, "5" token invalid) and message.
 */
open class BaseResponse {
    var code: String = ""
    var message: String = ""
}
