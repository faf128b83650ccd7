package com.zenranex.zhuoyue.model.data.request

/**
 * Pairs randomnum with mobile, both required and neither nullable.
 */
data class MobileLoginReq(
    val randomnum: String,
    val mobile: String
) : ZyBaseRequest()
