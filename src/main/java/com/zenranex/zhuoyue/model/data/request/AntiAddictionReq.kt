/*
 * Carries channel and channelid strings as an immutable ZyBaseRequest subtype.
 */
package com.zenranex.zhuoyue.model.data.request

data class AntiAddictionReq(
    val channel: String,
    val channelid: String
) : ZyBaseRequest()
