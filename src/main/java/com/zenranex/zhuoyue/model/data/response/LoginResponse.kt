package com.zenranex.zhuoyue.model.data.response

import com.zenranex.core.http.response.BaseResponse

data class LoginResponse(
    val accountid: String,//用户编号
    val realaccountname: String,//用户名
    val isbind: String,//是否已绑定手机号 1：是  0：否
    val usertype: String,//用户类型 1：游客 0：注册用户
    val token: String,
    var nickname: String,//昵称
    var mobile: String,//绑定手机 未绑定为空
    val isbindemail: String,//是否已绑定邮箱：1:是 0:否
    val email: String,//绑定邮箱，未绑定时为空
    var isidverify: String,//是否已进行实名认证，取值见 STATE_* 常量
    var thirdnickname: String?,
    var password: String?,
    var loginType: String
) : BaseResponse() {

    companion object {
        /**
         * Empty placeholder with every field set to "", including the nullable thirdnickname and
         * password, so callers get a non-null object before login.
         */
        fun create(): LoginResponse =
            LoginResponse("", "", "", "", "", "", "", "", "", "", "","","")

        /**没有实名认证*/
        const val STATE_NOT_REAL_NAME_AUTHENTICATION: String = "0"

        /**已实名认证 未成年*/
        const val STATE_UNDERAGE_REAL_NAME_AUTHENTICATION: String = "1"

        /**已实名认证 成年*/
        const val STATE_ADULT_REAL_NAME_AUTHENTICATION: String = "2"

        /**Token 过期或失效*/
        const val TOKEN_INVALID: String = "5"

    }

}
