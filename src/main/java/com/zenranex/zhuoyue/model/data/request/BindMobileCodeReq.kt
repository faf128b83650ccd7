/*
 * Pairs token and bind strings in an immutable ZyBaseRequest data class.
 */
package com.zenranex.zhuoyue.model.data.request

data class BindMobileCodeReq(
    val token: String,
    val bind: String
) : ZyBaseRequest()
