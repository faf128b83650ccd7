package com.zenranex.connector.domestic.http.response

import com.zenranex.core.http.response.BaseResponse

/**
 * identity: "0" not verified, "1" verified minor, "2" verified adult; idnum is the ID number or "".
 */
class LoginResponse : BaseResponse() {
    var identity: String = ""
    var idnum: String = ""
    var userid: String = ""
    var sessionid: String = ""
}
