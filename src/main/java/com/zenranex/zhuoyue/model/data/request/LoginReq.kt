package com.zenranex.zhuoyue.model.data.request

/**
 * Keeps accountname, mobile and password as non-null, read-only ZyBaseRequest properties.
 */
data class LoginReq(
    val accountname: String,
    val mobile: String,
    val password: String
) : ZyBaseRequest()
