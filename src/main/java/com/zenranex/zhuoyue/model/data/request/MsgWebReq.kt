/*
 * Request data holding a single Long time value, extending ZyBaseRequest.
 */
package com.zenranex.zhuoyue.model.data.request

data class MsgWebReq(
    val time: Long
): ZyBaseRequest()
