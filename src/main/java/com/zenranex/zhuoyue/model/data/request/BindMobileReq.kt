/*
 * Groups five required strings, token through password, as one ZyBaseRequest value.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindMobileReq(
    val token: String,
    val bind: String,
    val randomnum: String,
    val resetpassword: String,
    val password: String
) : ZyBaseRequest()
