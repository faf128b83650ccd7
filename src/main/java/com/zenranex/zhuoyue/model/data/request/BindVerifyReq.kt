/*
 * Holds randomnum, mobile and token, all three as non-null strings.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindVerifyReq(
    val randomnum: String,
    val mobile: String,
    val token: String
) : ZyBaseRequest()
